package galmevel.MediaPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lorbelix.newdjgtx.TestServer;

import galmevel.ad.LoadingView;

import java.lang.ref.WeakReference;

import unnamed.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalmevelVideoViewTest {

	@Test
	public void theEmbeddedPlayerMutesOnlyWhileItsLoadingAdShowsAndTheAdOpensItsLink() throws Exception {
		// A loading ad with a text but no base URL for it.
		TestServer.serve("sdk/ads.json", "{\"loading\": [{\"channelId\": 0, \"imageUrl\": \"{base}/sdk/files/loading.png\", "
				+ "\"linkUrl\": \"{base}/sdk/files/loading.html\", \"content\": \"广告\", \"duration\": 3}]}");
		try {
			Activity host = Sdk.host();
			AudioManager am = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
			Channel channel = new Channel();
			channel.id = 1;
			channel.name = "电竞直播";
			channel.stream.url = Sdk.media("/files/video/clip.mp4");

			// The ad's click opens its link in the popup, and the video then plays at the user's volume.
			GalmevelVideoView view = start(host, channel);
			assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			LoadingView loading = Sdk.find(host, LoadingView.class).get(0);
			loading.getChildAt(1).performClick();
			assertEquals(Sdk.BASE + "/sdk/files/loading.html", shadowOf(Sdk.find(host, WebView.class).get(0)).getLastLoadedUrl());
			view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Sdk.waitFor("playback", 10000, () -> loading.getParent().getParent() == null);
			assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

			// Back while the ad still mutes the prepared video closes the player and gives the volume back.
			view = start(host, channel);
			assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		} finally {
			TestServer.restore();
		}
	}

	/** A host screen that embeds the player and plays the channel in it, until the video is ready under the loading ad. */
	private static GalmevelVideoView start(Activity host, Channel channel) throws InterruptedException {
		GalmevelVideoView view = new GalmevelVideoView(host);
		host.setContentView(view);
		view.setActivity(new WeakReference<Activity>(host));
		view.playChannel(channel);
		Sdk.surfaces(host);
		LoadingView loading = Sdk.find(host, LoadingView.class).get(0);
		Sdk.waitFor("the loading ad", 10000, () -> view.videoPrepared && loading.isShown()
				&& loading.getChildCount() == 2 && ((ImageView) loading.getChildAt(0)).getDrawable() != null);
		assertTrue(view.isShown());
		return view;
	}
}
