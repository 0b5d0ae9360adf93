package galmevel.MediaPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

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
		Intent intent = Sdk.play(Sdk.host(), "GTVRADIO");
		assertEquals(AudioActivity.class.getName(), intent.getComponent().getClassName());
		Sdk.media("/files/video/clip1.mp4");
		// The host creates the service the screen binds.
		AudioService service = Robolectric.setupService(AudioService.class);
		PlaybackService binder = PlaybackService.Proxy.fromBinder(service.onBind(new Intent(app, AudioService.class)));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));

		ActivityController<AudioActivity> c = Robolectric.buildActivity(AudioActivity.class, intent).setup();
		assertEquals(AudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Sdk.waitFor("the audio", 10000, () -> {
			try {
				return binder.isPlaying();
			} catch (Exception e) {
				return false;
			}
		});
		// The live elapsed-time counter runs.
		TextView[] time = new TextView[1];
		for (TextView t : Sdk.find(c.get(), TextView.class)) {
			if (t.getText().toString().matches("\\d\\d:\\d\\d"))
				time[0] = t;
		}
		Sdk.waitFor("the time", 5000, () -> !"00:00".equals(time[0].getText().toString()));

		c.get().findViewById(101).performClick();
		assertTrue(c.get().isFinishing());
		assertEquals(AudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		c.pause().stop().destroy();
	}
}
