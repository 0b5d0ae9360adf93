/*
 * Robolectric tests of the loading ad that the video screen shows before a channel plays. Each
 * test gets a host screen and an Intent from Sdk, registers the clip with the media host, opens
 * VideoActivity and polls with real waits. The tests cover showing the ad for its duration,
 * opening its link in a popup that Back closes, handing over to playback, a missing ads file, ads
 * whose image can't be stored, ads served for the channel's own type and id, and the user's volume
 * after a decoder error under the muted ad. Tests that change the server's files call
 * TestServer.restore in finally.
 */
package galmevel.MediaPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lorbelix.newdjgtx.TestServer;

import galmevel.ad.FloatingHtmlView;
import galmevel.ad.LoadingView;

import java.io.File;

import unnamed.AdBannerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LoadingAdTest {

	@Test
	public void loadingAdShowsForItsDurationThenTheChannelPlaysAndItsClickOpensThePopup() throws Exception {
		// withLoadingAd returns only once the ad's picture has a drawable, so the listener that
		// Sdk.open installs has already recorded the show time.
		VideoActivity a = withLoadingAd("ZXZCVXVM");
		LoadingView loading = Sdk.find(a, LoadingView.class).get(0);
		long shownAt = Sdk.loadingAdShownAt;
		// Sdk.open resets loadingAdShownAt to 0 before the screen starts, so a positive value
		// means onAdShow fired for this screen.
		assertTrue(shownAt > 0);
		assertTrue(loading.isShown());

		// A click opens the ad's link in the popup; Back closes it.
		loading.getChildAt(1).performClick();
		// The popup is the screen's first WebView, and its last loaded URL must be the ad's link
		// with the server base.
		WebView page = Sdk.find(a, WebView.class).get(0);
		assertEquals(Sdk.BASE + "/sdk/files/loading.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		// The screen must consume Back (true) by closing the popup, not by leaving.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(page.isShown());

		// After its 3 s the ad ends the loading phase and the channel plays.
		Sdk.waitFor("playback", 10000, () -> !a.nonPlayController.isShown());
		// Both times come from the uptime clock. For example, shown at 1000 and playback seen at
		// 4200 gives 3200, which passes the 3000 check.
		assertTrue(SystemClock.uptimeMillis() - shownAt >= 3000);
		assertTrue(GalmevelEnvironment.getData().playing);
		assertTrue(a.playbackController.isControlsShown());
	}

	@Test
	public void withNoAdTheLoadingScreenEndsWhenPlaybackStarts() throws Exception {
		// ads.json is moved aside, not deleted, so the finally block can rename it back. The
		// assertion stops the test if the file could not be moved.
		File ads = new File(TestServer.dataDir(), "sdk/ads.json"), aside = new File(ads.getPath() + ".off");
		assertTrue(ads.renameTo(aside));
		try {
			Intent intent = Sdk.play(Sdk.host(), "ZXZCVXVM");
			Sdk.media("/files/video/clip.mp4");
			VideoActivity a = Sdk.open(intent).get();
			// nonPlayController is null-checked first because the wait may run before the screen
			// has created it.
			Sdk.waitFor("playback", 10000, () -> a.nonPlayController != null && !a.nonPlayController.isShown());
			// With no ads file the loading view holds no ad item, yet playback still ends the
			// loading screen.
			assertNull(Sdk.find(a, LoadingView.class).get(0).getAdItem());
			assertTrue(GalmevelEnvironment.getData().playing);
		} finally {
			aside.renameTo(ads);
		}
	}

	@Test
	public void aLoadingAdFromTheAdServerIsTheOneForTheChannelsOwnTypeAndId() throws Exception {
		// Serves one channel, id 7 and type 1, whose level 1 stream is the registered clip, under
		// the identify that withLoadingAd asks for.
		TestServer.serve("sdk/channels.json", "{\"channels\": [{\"identify\": \"OWNTV007\", \"id\": 7, \"type\": 1, "
				+ "\"name\": \"自家频道\"}], \"sources\": {\"7\": {\"type\": \"1\", \"streams\": [{\"url\": "
				+ "\"{base}/files/video/clip.mp4\", \"level\": 1, \"type\": 4, \"name\": \"高清\"}]}}}");
		// Ad source "1" is RLM, whose loading entry gives an icon and a 2 s duration. The
		// assertions below require the {base} placeholder to come back as Sdk.BASE and the item to
		// carry the channel's id 7.
		TestServer.serve("sdk/ads.json", "{\"sources\": {\"1\": \"RLM\"}, \"rlm\": {\"loading\": {\"STATISTURL\": \"\", "
				+ "\"ICON\": \"{base}/sdk/files/image.png\", \"LOCATION\": \"0\", \"ENDTIME\": \"600\", \"POSITION\": 0, "
				+ "\"DURATION\": \"2\", \"PARAMS\": \"\"}}}");
		try {
			VideoActivity a = withLoadingAd("OWNTV007");
			LoadingView loading = Sdk.find(a, LoadingView.class).get(0);
			assertEquals(Sdk.BASE + "/sdk/files/image.png", ((AdBannerItem) loading.getAdItem()).imageUrl);
			assertEquals(7, ((AdBannerItem) loading.getAdItem()).channelId);
			// Waits for playback to start after the ad, so the served ad also ends the loading
			// phase.
			Sdk.playing(a);
		} finally {
			TestServer.restore();
		}
	}

	@Test
	public void aLoadingAdWhoseImageCannotBeHadEndsAsNoAdAndTheChannelShows() throws Exception {
		// A card with no free space.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100 blocks for the card, with none free and none available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		try {
			// A stored ad whose image the server does not have.
			TestServer.serve("sdk/ads.json", "{\"loading\": [{\"channelId\": 0, \"imageUrl\": \"{base}/sdk/files/gone.png\", "
					+ "\"duration\": 3}]}");
			// endsAsNoAd leaves its screen, so the second scenario starts with the player
			// released.
			endsAsNoAd();
			// An ad from the ad server whose image has no room on the card.
			TestServer.serve("sdk/ads.json", "{\"sources\": {\"1\": \"RLM\"}, \"rlm\": {\"loading\": {\"STATISTURL\": \"\", "
					+ "\"ICON\": \"{base}/sdk/files/loading.png\", \"LOCATION\": \"0\", \"ENDTIME\": \"600\", "
					+ "\"POSITION\": 0, \"DURATION\": \"3\", \"PARAMS\": \"\"}}}");
			endsAsNoAd();
		} finally {
			TestServer.restore();
		}
	}

	@Test
	public void adsWithATextButNoBaseUrlForItOpenTheirLinks() throws Exception {
		// Both ads carry content text, and clicking either must still open its linkUrl in the
		// popup.
		TestServer.serve("sdk/ads.json", "{\"loading\": [{\"channelId\": 0, \"imageUrl\": \"{base}/sdk/files/loading.png\", "
				+ "\"linkUrl\": \"{base}/sdk/files/loading.html\", \"content\": \"广告\", \"duration\": 3}], "
				+ "\"floating\": [{\"channelId\": 0, \"imageUrl\": \"{base}/sdk/files/floating.png\", "
				+ "\"linkUrl\": \"{base}/sdk/files/floating.html\", \"content\": \"广告\", \"frequency\": \"3:600\"}]}");
		try {
			VideoActivity a = withLoadingAd("ZXZCVXVM");
			Sdk.find(a, LoadingView.class).get(0).getChildAt(1).performClick();
			WebView page = Sdk.find(a, WebView.class).get(0);
			assertEquals(Sdk.BASE + "/sdk/files/loading.html", shadowOf(page).getLastLoadedUrl());
			assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

			Sdk.playing(a);
			FloatingHtmlView floating = Sdk.find(a, FloatingHtmlView.class).get(0);
			// A non-null background means the floating ad's image has been applied, so the click
			// lands on a loaded ad.
			Sdk.waitFor("the floating ad", 15000, () -> floating.isShown() && floating.getBackground() != null);
			floating.performClick();
			// The same WebView serves both popups, so its last URL switches to the floating ad's
			// link.
			assertEquals(Sdk.BASE + "/sdk/files/floating.html", shadowOf(page).getLastLoadedUrl());
		} finally {
			TestServer.restore();
		}
	}

	@Test
	public void aDecoderErrorWhileTheLoadingAdMutesThePlayerKeepsTheUsersVolume() throws Exception {
		Intent intent = Sdk.play(Sdk.host(), "ZXZCVXVM");
		Sdk.media("/files/video/clip.mp4");
		AudioManager am = (AudioManager) Sdk.app().getSystemService(Context.AUDIO_SERVICE);
		// Volume 5 is set before the screen opens, so it is the user's level that must come back
		// after the restart.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		VideoActivity a = Sdk.open(intent).get();
		// adActive while the loading screen still shows means playback has begun under the ad, and
		// the next assertion requires the stream to be muted to 0 then.
		Sdk.waitFor("playback under the loading ad", 10000, () -> a.adActive && a.nonPlayController.isShown());
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The engine reports a decoder failure; the screen restarts on the default player.
		// The error has ended the session; only the restarted player can play again.
		a.onError(400, 1024);
		assertFalse(GalmevelEnvironment.getData().playing);
		Sdk.playing(a);
		// Once the restarted player plays, the music stream must be back at the 5 set before
		// opening.
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** The channel's screen, once its loading ad shows its image. */
	private static VideoActivity withLoadingAd(String identify) throws Exception {
		Intent intent = Sdk.play(Sdk.host(), identify);
		Sdk.media("/files/video/clip.mp4");
		VideoActivity a = Sdk.open(intent).get();
		LoadingView loading = Sdk.find(a, LoadingView.class).get(0);
		// The wait ends only when the view has exactly two children and its first child, cast to
		// ImageView, has a drawable.
		Sdk.waitFor("the loading ad", 10000,
				() -> loading.getChildCount() == 2 && ((ImageView) loading.getChildAt(0)).getDrawable() != null);
		return a;
	}

	/**
	 * Opens the default channel and requires that an ad item was chosen but never shown.
	 * loadingAdShownAt keeps the 0 that Sdk.open set, and playback still brings up the controls.
	 */
	private static void endsAsNoAd() throws Exception {
		Intent intent = Sdk.play(Sdk.host(), "ZXZCVXVM");
		Sdk.media("/files/video/clip.mp4");
		ActivityController<VideoActivity> c = Sdk.open(intent);
		Sdk.playing(c.get());
		assertNotNull(Sdk.find(c.get(), LoadingView.class).get(0).getAdItem());
		assertEquals(0, Sdk.loadingAdShownAt);
		assertTrue(c.get().playbackController.isControlsShown());
		// Releases the player, so the next call opens a fresh session.
		Sdk.leave(c);
	}
}
