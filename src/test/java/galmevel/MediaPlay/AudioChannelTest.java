/*
 * Plays the GTVRADIO channel end to end. Sdk.play resolves the channel to AudioActivity, the test
 * creates AudioService itself and registers its binder so the activity's bind reaches that same
 * instance, and PlaybackService.Proxy lets the test query playback. The test then drives the time
 * label, play button and seek bar, closes the screen with view 101, and checks that the service is
 * stopped and no task stays scheduled on the main looper.
 */
package galmevel.MediaPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.PlaybackService;

@RunWith(RobolectricTestRunner.class)
public class AudioChannelTest {

	@Test
	public void audioChannelPlaysInTheAudioScreenThroughItsService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The GTVRADIO channel is expected to open AudioActivity, not the video screen.
		Intent intent = Sdk.play(Sdk.host(), "GTVRADIO");
		assertEquals(AudioActivity.class.getName(), intent.getComponent().getClassName());
		Sdk.media("/files/video/clip1.mp4");
		// The host creates the service the screen binds.
		AudioService service = Robolectric.setupService(AudioService.class);
		// The test's own proxy over the service binder, used to ask whether the service plays and
		// where it is.
		PlaybackService binder = PlaybackService.Proxy.fromBinder(service.onBind(new Intent(app, AudioService.class)));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));

		ActivityController<AudioActivity> c = Robolectric.buildActivity(AudioActivity.class, intent).setup();
		// Besides binding, the screen starts the service.
		assertEquals(AudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Sdk.waitFor("the audio", 10000, () -> {
			try {
				// A failing remote call counts as not playing, so waitFor keeps polling instead of
				// failing.
				return binder.isPlaying();
			} catch (Exception e) {
				return false;
			}
		});
		// The bar shows position/duration; play/pause and the seek bar drive the service.
		TextView[] time = new TextView[1];
		for (TextView t : Sdk.find(c.get(), TextView.class)) {
			// The time label is found by its "mm:ss" text; the last TextView that matches is kept.
			if (t.getText().toString().matches("\\d\\d:\\d\\d.*"))
				time[0] = t;
		}
		// The suffix "/10:00" means the duration has been read: 600,000 ms.
		Sdk.waitFor("the time", 5000, () -> time[0].getText().toString().endsWith("/10:00"));
		ImageView play = null;
		for (ImageView v : Sdk.find(c.get(), ImageView.class)) {
			// The play button is the one ImageView without an id that has a click listener; the
			// last such view is kept.
			if (v.getId() == View.NO_ID && v.hasOnClickListeners())
				play = v;
		}
		play.performClick();
		assertFalse(binder.isPlaying());
		play.performClick();
		assertTrue(binder.isPlaying());
		SeekBar seek = Sdk.find(c.get(), SeekBar.class).get(0);
		// Progress 500 shows 05:00 of 10:00, so the bar spans 1000 steps: 500 / 1000 × 600,000 ms
		// = 300,000 ms.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
		assertEquals("05:00/10:00", time[0].getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		// Idling the main looper delivers the seek to the service, which is then at least 300,000
		// ms in.
		assertTrue(binder.getCurrentPosition() >= 300000);

		// View 101 finishes the screen and stops the service, not just unbinds it.
		c.get().findViewById(101).performClick();
		assertTrue(c.get().isFinishing());
		assertEquals(AudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		c.pause().stop().destroy();
		// Gone, the screen leaves nothing running on the main thread: the bar's refresh ends with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// A zero next-task time means nothing is left scheduled on the main looper.
		Sdk.waitFor("an idle main thread", 5000, () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
	}
}
