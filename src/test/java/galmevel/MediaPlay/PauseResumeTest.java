/*
 * Robolectric tests of pausing and resuming playback. Two tests leave and return to the video
 * screen, one starting the channel by identify and one by id and type, and check that playback
 * goes on from the position saved on pause. One test blocks the media host's stream opening with
 * latches and checks that the engine is released only after opening completes. One test drives
 * VideoPlayer directly through a new URL while paused and through a play that must wait for a new
 * surface.
 */
package galmevel.MediaPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.VideoPlayer;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {

	@Test
	public void leavingAndReturningPlaysOnFromTheSavedPosition() throws Exception {
		// Starts the channel through startPlay by its identify.
		playsOnFromTheSavedPosition(Sdk.play(Sdk.host(), "ZXZCVXVM"));
	}

	@Test
	public void aChannelGivenByIdAndTypePlaysOnFromTheSavedPositionToo() throws Exception {
		// The screen keeps this channel's stream across its pauses instead of looking it up again.
		playsOnFromTheSavedPosition(new Intent(Sdk.host(), VideoActivity.class).putExtra("channel_id", 1)
				.putExtra("channel_type", 1).putExtra("channel_name", "电竞直播"));
	}

	private static void playsOnFromTheSavedPosition(Intent intent) throws Exception {
		// The clip is registered before opening, since the media host knows only URLs added
		// through Sdk.media, which include the current play count.
		Sdk.media("/files/video/clip.mp4");
		ActivityController<VideoActivity> c = Sdk.open(intent);
		VideoActivity a = c.get();
		Sdk.playing(a);
		// The deadline is fixed before the wait, so at least 3 s of playback pass before the
		// pause.
		long end = System.currentTimeMillis() + 3000;
		Sdk.waitFor("some playback", 5000, () -> System.currentTimeMillis() > end);

		c.pause();
		Sdk.waitFor("the player release", 5000, () -> !GalmevelEnvironment.getData().playing);
		// Takes the largest value stored under VOD_VIDEO_SETTING as the saved position in ms. Any
		// non-Integer value makes the cast fail, and an empty store makes getAsInt throw.
		int saved = a.getSharedPreferences("VOD_VIDEO_SETTING", 0).getAll().values().stream()
				.mapToInt(v -> (Integer) v).max().getAsInt();
		assertTrue(saved >= 3000);

		c.resume();
		Sdk.playing(a);
		// The first shown text of the form mm:ss is taken as the play time. If none is shown, time
		// stays null and the parse below fails.
		String time = null;
		for (TextView t : Sdk.find(a, TextView.class)) {
			if (time == null && t.isShown() && t.getText().toString().matches("\\d\\d:\\d\\d"))
				time = t.getText().toString();
		}
		// For example, "00:04" gives 0*60+4 = 4 s, which must be at least a saved 3200 ms cut to 3
		// s.
		int seconds = Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
		assertTrue(time + " after " + saved, seconds >= saved / 1000);
		Sdk.leave(c);
	}

	@Test
	public void leavingWhileTheStreamStillOpensReleasesItsEngineOnlyOnceItHasOpened() throws Exception {
		Intent intent = Sdk.play(Sdk.host(), "ZXZCVXVM");
		// A one-element array lets the create listener lambda hand back the engine's shadow.
		ShadowMediaPlayer[] engine = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> engine[0] = shadow);
		// The media host takes its time to open the stream.
		CountDownLatch opening = new CountDownLatch(1), opened = new CountDownLatch(1);
		// The provider signals that opening has begun, then blocks for up to 10 s until the test
		// counts down opened, which keeps the stream opening while the screen pauses.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			opening.countDown();
			try {
				opened.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return new ShadowMediaPlayer.MediaInfo(600000, 0);
		});
		ActivityController<VideoActivity> c = Sdk.open(intent);
		Sdk.waitFor("the stream opening", 10000, () -> opening.getCount() == 0);
		c.pause();
		// A second passes with the stream still opening, and the engine must not have reached END
		// yet.
		Sdk.pass(1000);
		assertNotEquals(ShadowMediaPlayer.State.END, engine[0].getState());
		// Letting the open finish must bring the engine to END within 5 s.
		opened.countDown();
		Sdk.waitFor("the engine's release", 5000, () -> engine[0].getState() == ShadowMediaPlayer.State.END);
		c.stop().destroy();
	}

	@Test
	public void playerTakesANewUrlWhilePausedAndWaitsForANewSurface() throws Exception {
		Activity host = Sdk.host();
		RelativeLayout box = new RelativeLayout(host);
		host.setContentView(box);
		VideoPlayer p = new VideoPlayer(host, box);
		// Counts start-listener calls, so 1, 2 and 3 mark the three plays that must start.
		int[] starts = { 0 };
		p.setStartListener(() -> starts[0]++);
		// The surface exists before the first play, so playback can start at once.
		Sdk.surface(p.getView(), true);
		p.play(Sdk.media("/files/video/clip.mp4"), 4);
		Sdk.waitFor("the clip", 10000, () -> starts[0] == 1 && p.isPlaying());
		p.pause();
		// A new URL given while paused must start that clip, which is the second start.
		p.play(Sdk.media("/files/video/clip1.mp4"), 4);
		Sdk.waitFor("the other clip", 10000, () -> starts[0] == 2 && p.isPlaying());

		// Stopped, and its surface gone with the screen: a play waits for the new surface.
		p.stop();
		Sdk.surface(p.getView(), false);
		p.play(Sdk.media("/files/video/clip.mp4"), 4);
		// A second of main-looper time passes with no surface, and the player must then report
		// PLAYING + 95.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(VideoPlayer.PLAYING + 95, p.getState());
		// Creating the surface again lets the waiting play go on to the third start.
		Sdk.surface(p.getView(), true);
		Sdk.waitFor("the clip on the new surface", 10000, () -> starts[0] == 3 && p.isPlaying());
		p.stop();
	}
}
