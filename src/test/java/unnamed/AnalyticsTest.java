package unnamed;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.lorbelix.newdjgtx.TestHost;

import galmevel.MediaPlay.AudioActivity;
import galmevel.MediaPlay.GalmevelEnvironment;
import galmevel.types.SDKConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	static final String BASE = ShareSignInTest.BASE;

	@Test
	public void audioScreenEventsReachTheAnalyticsServer() throws Exception {
		GalmevelEnvironment.setUp(RuntimeEnvironment.getApplication(), new SDKConf());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class);
		intent.putExtra("URL", BASE + "/files/video/clip1.mp4");
		intent.putExtra("channel_id", 2);
		ActivityController<AudioActivity> c = Robolectric.buildActivity(AudioActivity.class, intent).setup();
		c.get().findViewById(102).performClick();
		c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.pause().stop().destroy();

		// The share event goes out when it ends (share done or sign-in closed); leaving the screen sends the exit.
		TestHost.waitFor("the events", 10000, () -> events().contains("\"ACTION_TYPE\":\"exit\"") && events().contains("\"EventId\":\"Share\""));
		String events = events();
		assertTrue(events.contains("\"ACTION_TYPE\":\"applicationStart\""));
		assertTrue(events.contains("\"Operation_System\":\"Android\""));
	}

	static String events() {
		try {
			return ShareSignInTest.get(BASE + "/sdk/analytics/events");
		} catch (Exception e) {
			return "";
		}
	}
}
