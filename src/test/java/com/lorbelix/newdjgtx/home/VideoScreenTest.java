package com.lorbelix.newdjgtx.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;

import io.vov.vitamio.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoScreenTest {

	@Before
	public void setUp() {
		Device.init();
		for (String clip : new String[] { "clip.mp4", "clip1.mp4", "clip2.mp4", "clip3.mp4" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Device.BASE + "/files/video/" + clip),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	/** The intent a column cell sends for video 1. */
	static Intent video1() {
		return new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
				.putExtra("id", "1").putExtra("name", "英雄联盟 总决赛精彩回顾")
				.putExtra("url", Device.BASE + "/files/video/clip2.mp4")
				.putExtra("img", Device.BASE + "/files/img/orange.png");
	}

	@Test
	public void playsShowsRelatedAndIntroLoadsMoreAndGoesFullScreen() throws Exception {
		ActivityController<VideoViewActivity> c = Robolectric.buildActivity(VideoViewActivity.class, video1()).setup();
		VideoViewActivity a = c.get();
		VideoView video = (VideoView) a.findViewById(R.id.surface_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		Device.waitFor("playback", 30000, video::isPlaying);

		ListView related = (ListView) a.findViewById(R.id.lv_related).findViewById(R.id.gv_widget);
		Device.waitFor("the related videos", 30000, () -> Device.rows(related) == 4);
		a.findViewById(R.id.tv_video_intro).performClick();
		assertTrue(((TextView) a.findViewById(R.id.tv_intro)).getText().toString().contains("总决赛精彩回顾：本期节目简介"));
		a.findViewById(R.id.tv_video_related).performClick();

		// pulling up loads more rows
		Device.loadMore(related);
		Device.waitFor("more related videos", 30000, () -> Device.rows(related) == 8);

		// a related video plays in place, and its own related videos replace the list
		related.performItemClick(related.getChildAt(0), 0, 0);
		assertEquals(Device.BASE + "/files/video/clip3.mp4", VideoViewActivity.url);
		Device.waitFor("the new video playing", 30000, video::isPlaying);
		Device.waitFor("the new related videos", 30000, () -> Device.rows(related) == 4);

		// full screen and back
		View controller = ((android.view.ViewGroup) a.findViewById(R.id.video_view)).getChildAt(1);
		View screen = Device.withText(controller, "全屏");
		screen.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		assertEquals(View.GONE, a.findViewById(R.id.myTitle).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_video).getVisibility());
		screen.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_video).getVisibility());
	}
}
