package galmevel.ad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lorbelix.newdjgtx.TestServer;

import galmevel.MediaPlay.GalmevelEnvironment;
import galmevel.MediaPlay.VideoActivity;
import galmevel.types.SDKConf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The host's part for the ad tests: the video screen on a stub clip, surface callbacks, real waits. */
final class Player {
	static final String BASE = TestServer.start();
	static final String CLIP = BASE + "/files/video/clip.mp4";

	/** Opens the video screen on the clip as the host app would, and hands its surface over. */
	static ActivityController<VideoActivity> open() throws InterruptedException {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(600000, 0));
		GalmevelEnvironment.setUp(RuntimeEnvironment.getApplication(), new SDKConf());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
		intent.putExtra("channel_url", CLIP);
		intent.putExtra("channel_id", 7);
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		waitFor("the player view", 5000, () -> find(c.get(), SurfaceView.class).size() > 0);
		for (SurfaceView v : find(c.get(), SurfaceView.class)) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
				cb.surfaceCreated(holder);
			}
		}
		return c;
	}

	static <T extends View> List<T> find(VideoActivity a, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(a.getWindow().getDecorView(), type, found);
		return found;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}

	static void waitFor(String what, long ms, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
