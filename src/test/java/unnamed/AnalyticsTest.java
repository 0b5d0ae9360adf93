/*
 * Robolectric tests that the audio screen's analytics events reach the test server. They read back
 * the server's event log as a JSON array. session plays the audio screen for a given time and
 * leaves it. with filters logged events by ACTION_TYPE and Login_ID from a start index. events
 * fetches the raw log. The second test pairs each exit event with exactly one applicationStart
 * from the same session.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.lorbelix.newdjgtx.TestHost;

import galmevel.MediaPlay.AudioActivity;
import galmevel.MediaPlay.GalmevelEnvironment;
import galmevel.types.SDKConf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	/**
	 * Shares the server base with ShareSignInTest, whose get fetches the event log.
	 */
	static final String BASE = ShareSignInTest.BASE;

	@Test
	public void audioScreenEventsReachTheAnalyticsServer() throws Exception {
		GalmevelEnvironment.setUp(RuntimeEnvironment.getApplication(), new SDKConf());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class);
		intent.putExtra("URL", BASE + "/files/video/clip1.mp4");
		intent.putExtra("channel_id", 2);
		// setup takes the screen through create, start and resume, so its start event can be
		// logged.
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

	@Test
	public void eachAudioSessionAfterAnExitIsASessionOfItsOwn() throws Exception {
		GalmevelEnvironment.setUp(RuntimeEnvironment.getApplication(), new SDKConf());
		// Counts the events already logged, so only the exits of this test's two sessions are
		// looked at.
		int before = new JSONArray(events()).length();
		// The first session plays 3.5 s and the second leaves at once, so their exits carry
		// different lengths.
		session(3500);
		session(0);

		// Each exit has the applicationStart of its own session (same Login_ID) and that session's length.
		TestHost.waitFor("the exits", 10000, () -> with("exit", null, before).size() == 2);
		List<JSONObject> exits = with("exit", null, before);
		for (JSONObject exit : exits) {
			String login = exit.getString("Login_ID");
			// Searches the whole log, and exactly one applicationStart must share each exit's
			// Login_ID, so no two sessions may share an id.
			TestHost.until(5000, () -> with("applicationStart", login, 0).size() > 0);
			assertEquals(exit.toString(), 1, with("applicationStart", login, 0).size());
		}
		// The exits are taken in log order. The 3500 ms session must report a length of at least 3
		// and the immediate one at most 1.
		assertTrue(exits.toString(), exits.get(0).getInt("length") >= 3 && exits.get(1).getInt("length") <= 1);
	}

	/** Plays a channel on the audio screen for ms, then leaves it. */
	static void session(long ms) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class);
		intent.putExtra("URL", BASE + "/files/video/clip1.mp4");
		intent.putExtra("channel_id", 3);
		ActivityController<AudioActivity> c = Robolectric.buildActivity(AudioActivity.class, intent).setup();
		// Keeps the screen resumed for ms of real time before leaving it.
		TestHost.pass(ms);
		c.pause().stop().destroy();
	}

	/** The events from index from on of a type (and a login id, when given). */
	static List<JSONObject> with(String type, String login, int from) {
		List<JSONObject> found = new ArrayList<>();
		try {
			// When events() returns "" or an unreadable log, this parse throws and the empty list
			// comes back, so the caller's wait polls again.
			JSONArray all = new JSONArray(events());
			for (int i = from; i < all.length(); i++) {
				JSONObject e = all.getJSONObject(i);
				// optString gives "" for a missing field, so events without ACTION_TYPE never
				// match.
				if (type.equals(e.optString("ACTION_TYPE")) && (login == null || login.equals(e.optString("Login_ID")))) {
					found.add(e);
				}
			}
		} catch (Exception e) {
			// not there yet
		}
		return found;
	}

	static String events() {
		try {
			// Any failure reading the log yields "", which with() treats as no events yet.
			return ShareSignInTest.get(BASE + "/sdk/analytics/events");
		} catch (Exception e) {
			return "";
		}
	}
}
