package galmevel.MediaPlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorbelix.newdjgtx.TestHost;

import galmevel.ad.AdView;
import galmevel.ad.LoadingView;
import galmevel.types.SDKConf;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The host's part for the player tests: a host screen calling the SDK, media, surfaces, real waits. */
final class Sdk extends TestHost {
	/** A screen of the host app, with the SDK set up as the app does it. */
	static Activity host() {
		// A new app process: no play session is left over from an earlier test in this JVM.
		GalmevelEnvironment.getData().playing = false;
		GalmevelEnvironment.getData().currentUrl = null;
		GalmevelEnvironment.getChannelList().items.clear();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SDKConf conf = new SDKConf();
		conf.mLanguage = "zh";
		GalmevelEnvironment.setUp(a.getApplicationContext(), conf);
		return a;
	}

	/** Calls startPlay as the host app does and returns the screen the SDK starts. */
	static Intent play(Activity host, String identity) throws InterruptedException {
		GalmevelEnvironment.startPlay(host, identity);
		Intent[] started = new Intent[1];
		waitFor("the player screen", 5000, () -> (started[0] = started()) != null);
		return started[0];
	}

	/** The stub's file at path as the SDK asks for it (with its play count), registered with the media host. */
	static String media(String path) {
		String url = BASE + path + "?count=" + GalmevelEnvironment.getPlayCount();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
		return url;
	}

	/** The main clock when the last opened screen's loading ad was shown, as the SDK tells a host's listener. */
	static long loadingAdShownAt;

	/** Launches the video screen and gives it its surface. */
	static ActivityController<VideoActivity> open(Intent intent) {
		// The listener goes on before the screen resumes: the ad may show while Robolectric still runs the
		// screen's start-up, and a wait only looks at the end of its step, when the clock has moved on.
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, intent).create();
		loadingAdShownAt = 0;
		for (LoadingView v : find(c.get(), LoadingView.class)) {
			v.setOnAdListener(new AdView.Listener() {
				public void onAdClick(AdView view) {
				}

				public void onAdShow(AdView view) {
					loadingAdShownAt = SystemClock.uptimeMillis();
				}

				public void onAdComplete(AdView view) {
				}
			});
		}
		c.start().postCreate(null).resume().visible().topActivityResumed(true);
		surfaces(c.get());
		return c;
	}

	/** Gives the screen's video surfaces to the player, as Android does once they are laid out. */
	static void surfaces(Activity a) {
		for (SurfaceView v : find(a, SurfaceView.class)) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
				cb.surfaceCreated(holder);
			}
		}
	}

	/** Waits until the video screen has left its loading screen and plays. */
	static void playing(VideoActivity a) throws InterruptedException {
		waitFor("playback", 30000, () -> a.playbackController != null && a.nonPlayController != null
				&& !a.nonPlayController.isShown() && GalmevelEnvironment.getData().playing);
	}

	/** Leaves the screen the way Android does, and waits until its player is released. */
	static void leave(ActivityController<? extends Activity> c) throws InterruptedException {
		c.pause().stop().destroy();
		waitFor("the player release", 5000, () -> !GalmevelEnvironment.getData().playing);
	}

	static AlertDialog dialog() throws InterruptedException {
		waitFor("a dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(AlertDialog d) {
		return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
	}

	/** Android creates or destroys the view's surface. */
	static void surface(SurfaceView v, boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
			if (created)
				cb.surfaceCreated(holder);
			else
				cb.surfaceDestroyed(holder);
		}
	}
}
