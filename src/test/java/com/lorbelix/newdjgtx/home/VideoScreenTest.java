/*
 * Robolectric tests of VideoViewActivity covering playback, the related-video list with its paging
 * and row caching, the intro tab and the switch to full screen. setUp registers media info for
 * four clip URLs with ShadowMediaPlayer so the shadow player can prepare them, and tearDown
 * restores the served files. The static helpers build the start intent a column cell would send,
 * prepend the test's own videos to videos.json, find the related list and read the titles it has
 * laid out. SearchTest reuses video1 for its back-button check.
 */
package com.lorbelix.newdjgtx.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;

import com.lorbelix.newdjgtx.TestServer;

import io.vov.vitamio.widget.VideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoScreenTest {

	@Before
	public void setUp() {
		Device.init();
		// Each clip gets a duration of 60000 and a preparation delay of 0. The URLs must match
		// those the activity plays, built from Device.BASE as in video().
		for (String clip : new String[] { "clip.mp4", "clip1.mp4", "clip2.mp4", "clip3.mp4" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Device.BASE + "/files/video/" + clip),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	@After
	public void tearDown() throws IOException {
		TestServer.restore();
	}

	/** The intent a column cell sends for a video. */
	static Intent video(String id, String name, String clip) {
		// Carries the id, the name, a clip URL under Device.BASE and a cover image URL as extras;
		// id and name are the keys SearchTest also finds on the intent a result row starts.
		return new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
				.putExtra("id", id).putExtra("name", name)
				.putExtra("url", Device.BASE + "/files/video/" + clip)
				.putExtra("img", Device.BASE + "/files/img/orange.png");
	}

	static Intent video1() {
		return video("1", "英雄联盟 总决赛精彩回顾", "clip2.mp4");
	}

	/** The test's own videos 91..93 (星际争霸 第N局, clipN.mp4), each related to the two others. */
	static void ownVideos() throws IOException {
		StringBuilder v = new StringBuilder();
		for (int i = 1; i <= 3; i++) {
			// Entry i gets id "9" followed by i (91 to 93), title 星际争霸 第i局, clip i and an HTML
			// content field. It ends with a comma so the file's existing entries still follow the
			// insertion.
			v.append("{\"id\":\"9" + i + "\",\"title\":\"星际争霸 第" + i + "局\",\"pic\":\"{base}/files/img/blue.png\","
					+ "\"datetime\":\"2015-06-0" + i + " 20:00:00\",\"time_char\":\"03:0" + i + "\",\"click\":\"" + i
					+ "\",\"video\":\"{base}/files/video/clip" + i + ".mp4\",\"id_type\":\"9\",\"content\":\"<p>第" + i + "局</p>\"},");
		}
		TestServer.serve("videos.json", TestServer.read("videos.json").replace("\"videos\": [", "\"videos\": [" + v));
	}

	static ListView related(VideoViewActivity a) {
		return (ListView) a.findViewById(R.id.lv_related).findViewById(R.id.gv_widget);
	}

	/** The titles the related list shows. */
	static List<String> shown(ListView related) {
		// Reads only children currently laid out and skips children without a tv_name view, so the
		// result is what the screen draws rather than what the adapter holds.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < related.getChildCount(); i++) {
			TextView name = (TextView) related.getChildAt(i).findViewById(R.id.tv_name);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	@Test
	public void playsShowsRelatedAndIntroLoadsMoreAndGoesFullScreen() throws Exception {
		ActivityController<VideoViewActivity> c = Robolectric.buildActivity(VideoViewActivity.class, video1()).setup();
		VideoViewActivity a = c.get();
		VideoView video = (VideoView) a.findViewById(R.id.surface_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
		// Fires surfaceCreated on every callback registered with the fake holder, so the VideoView
		// is told its surface exists before playback is awaited.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		Device.waitFor("playback", 30000, video::isPlaying);

		ListView related = related(a);
		// Four related rows come first; one load-more pull then brings the count to eight.
		Device.waitFor("the related videos", 30000, () -> Device.rows(related) == 4);
		// Tapping the intro tab must show the introduction text; tapping the related tab brings
		// the list back before it is pulled.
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
		// Sets the land qualifier and sends the configuration change to play out the rotation the
		// request asks for; afterwards the title bar and rl_video must be gone, and the port pair
		// below undoes it.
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

	/**
	 * The h1000dp qualifier gives the screen room to lay out every related row, which shown needs
	 * because it reads only laid-out children.
	 */
	@Test
	@Config(qualifiers = "h1000dp")
	public void relatedVideoOpenedAgainShowsEachRowOnce() throws Exception {
		ownVideos();
		VideoViewActivity a = Robolectric.buildActivity(VideoViewActivity.class, video("91", "星际争霸 第1局", "clip1.mp4")).setup().get();
		ListView related = related(a);
		Device.waitFor("the related videos", 30000, () -> shown(related).size() == 2);
		related.performItemClick(related.getChildAt(0), 0, 0);
		// The list must be enabled again and show two titles, the related videos of 第2局, before
		// this activity is finished.
		Device.waitFor("the related videos of 第2局", 30000, () -> related.isEnabled() && shown(related).size() == 2);
		a.finish();

		// back on home, 第2局 opened from its cell
		VideoViewActivity b = Robolectric.buildActivity(VideoViewActivity.class, video("92", "星际争霸 第2局", "clip2.mp4")).setup().get();
		ListView again = related(b);
		// Device.until is given 3000 and the condition of more than two titles, so a row
		// duplicated from the cache and the fresh fetch has time to appear. The exact list below
		// then fails on any extra or repeated title.
		Device.until(3000, () -> shown(again).size() > 2);
		assertEquals(Arrays.asList("星际争霸 第1局", "星际争霸 第3局"), shown(again));
		b.finish();

		// the server's data changes: the fresh rows replace the cached ones
		TestServer.serve("videos.json", TestServer.read("videos.json").replace("星际争霸 第3局", "星际争霸 第3局 重赛"));
		VideoViewActivity c = Robolectric.buildActivity(VideoViewActivity.class, video("92", "星际争霸 第2局", "clip2.mp4")).setup().get();
		ListView fresh = related(c);
		// The renamed 第3局 must appear, and the following wait and exact list check that the old
		// cached title is not shown beside it.
		Device.waitFor("the changed related videos", 30000, () -> shown(fresh).contains("星际争霸 第3局 重赛"));
		Device.until(2000, () -> shown(fresh).size() > 2);
		assertEquals(Arrays.asList("星际争霸 第1局", "星际争霸 第3局 重赛"), shown(fresh));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void failedRefreshOfCachedRelatedVideosShowsNoClearedRow() throws Exception {
		VideoViewActivity a = Robolectric.buildActivity(VideoViewActivity.class, video1()).setup().get();
		// The first visit leaves four related rows for the second visit to show from the cache.
		Device.waitFor("the related videos", 30000, () -> Device.rows(related(a)) == 4);
		a.finish();

		// the data changes but the server fails its fetch; the newer-data answer comes after the cached rows are drawn
		TestServer.serve("videos.json", "x");
		ActivityController<VideoViewActivity> b = Robolectric.buildActivity(VideoViewActivity.class, video1());
		ListView related;
		// This thread holds the main looper queue's monitor while it sets up the activity and
		// waits for its four cached rows. This is how the test puts the failed fetch's answer
		// after those rows are drawn.
		synchronized (Looper.getMainLooper().getQueue()) {
			related = related(b.setup().get());
			Device.waitFor("the cached related videos", 30000, () -> shown(related).size() == 4);
		}
		// The static VideoViewActivity.list turning null marks the failed fetch as handled, and a
		// pass of 1000 follows before the loading view and the list are checked.
		Device.waitFor("the failed fetch", 30000, () -> VideoViewActivity.list == null);
		Device.pass(1000);
		assertEquals(View.GONE, b.get().findViewById(R.id.ll_jiazai).getVisibility());
		// No title view may remain after the failed fetch, neither cached rows nor emptied ones,
		// and the ll_jiazai view must be gone.
		assertEquals(Arrays.asList(), shown(related));
	}
}
