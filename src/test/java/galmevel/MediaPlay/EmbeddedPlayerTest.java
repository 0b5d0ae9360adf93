/*
 * Tests the embedded player view and its MediaPlayerProxy as a host screen uses them, without the
 * SDK's own screens. Helpers create the audio service and register its binder for bindService,
 * query playback through PlaybackService.Proxy, count the engine receivers, build channels by
 * type, embed a view, and find the engine that owns a SurfaceView's holder callback. The tests
 * cover release when the host screen is destroyed, a service reconnect after a channel of unknown
 * type, an unknown type followed by a video, stop then play, and the fall back from the native
 * player to the default player after a decoder error. The two shadow classes apply only to the
 * test whose @Config names them.
 */
package galmevel.MediaPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import unnamed.Channel;
import unnamed.FeatureCheck;
import unnamed.NativeLibInfo;
import unnamed.PlaybackService;
import unnamed.VideoPlayer;
import unnamed.MediaPlayerProxy;

/** The player view a host embeds (GalmevelVideoView) and the player behind it (MediaPlayerProxy). */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedPlayerTest {
	/** The host creates the audio service that the player binds, and hands out its binder. */
	private static IBinder audioService() {
		// onBind is called with an empty intent; registering the binder makes any bindService for
		// AudioService connect to this same instance.
		IBinder binder = Robolectric.setupService(AudioService.class).onBind(new Intent());
		shadowOf(Sdk.app()).setComponentNameAndServiceForBindService(new ComponentName(Sdk.app(), AudioService.class),
				binder);
		return binder;
	}

	private static boolean playing(IBinder binder) {
		try {
			// A failing remote call counts as not playing, so waitFor keeps polling.
			return PlaybackService.Proxy.fromBinder(binder).isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	/** The SDK's engine receivers that are registered. */
	private static int engineReceivers() {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(Sdk.app()).getRegisteredReceivers()) {
			// A player registers its engine receiver under one of these two actions, so the count
			// tracks the players that are still active.
			if (w.intentFilter.hasAction("galmevel.Media.VideoEngine") || w.intentFilter.hasAction(AudioService.ACTION))
				n++;
		}
		return n;
	}

	private static Channel channel(int id, int type, String path) {
		Channel c = new Channel();
		c.id = id;
		c.type = type;
		// The URL comes from Sdk.media, which the tests call to make a clip playable.
		c.stream.url = Sdk.media(path);
		return c;
	}

	@Test
	public void closingTheHostScreenReleasesThePlayersReceiversAndServiceAndTheAudioPlaysOn() throws Exception {
		Sdk.host();
		IBinder binder = audioService();
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		LinearLayout box = new LinearLayout(c.get());
		c.get().setContentView(box);
		GalmevelVideoView video = new GalmevelVideoView(c.get()), audio = new GalmevelVideoView(c.get());
		box.addView(video);
		box.addView(audio);
		// Type 0 plays as video and type 2 as audio through the service, giving two engine
		// receivers but only one bound service connection.
		video.playChannel(channel(1, 0, "/files/video/clip.mp4"));
		audio.playChannel(channel(2, 2, "/files/video/clip1.mp4"));
		Sdk.waitFor("the audio", 10000, () -> playing(binder));
		assertEquals(2, engineReceivers());
		assertEquals(1, shadowOf(Sdk.app()).getBoundServiceConnections().size());

		// Destroying the host must unregister both receivers and unbind, yet the service the test
		// created keeps playing.
		c.pause().stop().destroy();
		assertEquals(0, engineReceivers());
		assertEquals(0, shadowOf(Sdk.app()).getBoundServiceConnections().size());
		assertTrue(playing(binder));
	}

	@Test
	public void serviceConnectingAgainAfterAChannelOfUnknownTypeLeavesTheAudioPlaying() throws Exception {
		Activity host = Sdk.host();
		IBinder binder = audioService();
		MediaPlayerProxy p = new MediaPlayerProxy(host, new RelativeLayout(host), new Handler(Looper.getMainLooper()));
		p.channel = channel(2, 2, "/files/video/clip1.mp4");
		// The channel is an audio channel, played while mediaType is 1.
		p.mediaType = 1;
		p.play();
		Sdk.waitFor("the audio", 10000, () -> playing(binder));
		// An unknown mediaType is played before the reconnect, which must not stop the audio.
		p.mediaType = -123456;
		p.play();
		// The service's process restarted: Android connects the player again.
		for (ServiceConnection conn : shadowOf(Sdk.app()).getBoundServiceConnections())
			conn.onServiceConnected(new ComponentName(Sdk.app(), AudioService.class), binder);
		assertTrue(playing(binder));
	}

	@Test
	public void aChannelOfUnknownTypeThenAVideoChannelPlaysTheVideo() throws Exception {
		Activity host = Sdk.host();
		GalmevelVideoView view = embedded(host);
		view.playChannel(channel(4, 10, "/files/video/clip1.mp4"));
		// Back is pressed after the unknown-type channel, before the video channel is played.
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.playChannel(channel(1, 0, "/files/video/clip.mp4"));
		// The video can only prepare once its surfaces exist, so they are created before waiting.
		Sdk.surfaces(host);
		Sdk.waitFor("the video", 10000, () -> view.videoPrepared);
	}

	@Test
	public void stoppingAndAtOncePlayingAnotherVideoPlaysIt() throws Exception {
		Activity host = Sdk.host();
		RelativeLayout box = new RelativeLayout(host);
		host.setContentView(box);
		MediaPlayerProxy p = new MediaPlayerProxy(host, box, new Handler(Looper.getMainLooper()));
		// mediaType is set before the first play and kept for the second channel.
		p.mediaType = 4;
		p.channel = channel(1, 0, "/files/video/clip.mp4");
		play(p);
		p.stopPlayback();
		p.channel = channel(3, 0, "/files/video/clip1.mp4");
		play(p);
		// The first video's release is told to the player meanwhile.
		Sdk.pass(1000);
		// After the 1000 ms pass the second video still plays, so the first one's late release did
		// not stop it.
		assertTrue(p.videoEngine.isPlaying());
	}

	/** The device has the SDK's native player, which the player picks for live video. */
	@Implements(FeatureCheck.class)
	public static class NativeProbe {
		/**
		 * Always reports support, so the player picks the native player for live channels.
		 */
		@Implementation
		protected static boolean isSupported() {
			return true;
		}
	}

	@Implements(NativeLibInfo.class)
	public static class NativeLibrary {
		@Implementation
		protected static boolean isAvailable() {
			return true;
		}
	}

	@Test
	@Config(shadows = { NativeProbe.class, NativeLibrary.class }, instrumentedPackages = "unnamed")
	public void aLiveChannelThatTheNativePlayerCannotDecodePlaysOnTheDefaultPlayer() throws Exception {
		Activity host = Sdk.host();
		GalmevelVideoView view = embedded(host);
		// The SDK's relay serves the live stream to the default player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://127.0.0.1:8554/test.sdp"),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		view.playChannel(channel(3, 1, "/files/video/clip1.mp4"));
		Sdk.surfaces(host);
		VideoPlayer first = engine(host);
		// A second live channel, on the native player too.
		view.playChannel(channel(1, 1, "/files/video/clip.mp4"));
		Sdk.waitFor("the second channel", 10000, () -> engine(host) != null && engine(host) != first);
		Sdk.surfaces(host);
		VideoPlayer nativePlayer = engine(host);
		// Both live channels start on the native player.
		assertTrue(first.isUseDPlayer() && nativePlayer.isUseDPlayer());
		// The native player reports a decoder error.
		nativePlayer.onError(400, 1024);
		// A new engine replaces the failed one; it must prepare and report isUseDPlayer false.
		Sdk.waitFor("the channel again", 10000, () -> engine(host) != null && engine(host) != nativePlayer);
		Sdk.surfaces(host);
		Sdk.waitFor("the video", 10000, () -> view.videoPrepared);
		assertFalse(engine(host).isUseDPlayer());
	}

	/** The player view, embedded in the host screen. */
	private static GalmevelVideoView embedded(Activity host) {
		RelativeLayout box = new RelativeLayout(host);
		host.setContentView(box);
		GalmevelVideoView view = new GalmevelVideoView(host);
		box.addView(view);
		return view;
	}

	/** The player engine behind the screen's video surface. */
	private static VideoPlayer engine(Activity host) {
		// Returns the first SurfaceView callback that is a VideoPlayer, or null while none exists,
		// which the waits above test for.
		for (SurfaceView v : Sdk.find(host, SurfaceView.class)) {
			for (SurfaceHolder.Callback cb : ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder().getCallbacks()) {
				if (cb instanceof VideoPlayer)
					return (VideoPlayer) cb;
			}
		}
		return null;
	}

	/** Plays p, with the surface Android gives the player's view; waits until the video plays. */
	private static void play(MediaPlayerProxy p) throws InterruptedException {
		p.play();
		Sdk.surface(p.videoEngine.getView(), true);
		Sdk.waitFor("the video", 10000, () -> p.videoEngine.isPlaying());
	}
}
