/*
 * Robolectric tests of the start sequence from SplashActivity. On a first run the splash shows the
 * version, stores facility_size in the config preferences and starts WelcomeActivity. The welcome
 * screen's enter button clears isFirstCenter, starts MainActivity and finishes. On a later run,
 * marked by Host.firstRunDone, the splash starts MainActivity and the PollPush service and then
 * finishes.
 */
package com.lorbelix.newdjgtx.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.SplashActivity;
import com.lorbelix.newdjgtx.activity.WelcomeActivity;
import com.lorbelix.newdjgtx.push.PollPush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Host.init();
	}

	@Test
	public void firstRunGoesThroughWelcomeToMain() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("1.0", ((TextView) splash.findViewById(R.id.Versioncode)).getText().toString());
		assertTrue(splash.getSharedPreferences("config", 0).contains("facility_size"));
		// The splash's next screen is read with 8000 passed to Host.started, while the tap-driven
		// starts in these tests pass 0.
		Intent welcome = Host.started(8000);
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		WelcomeActivity w = Host.launch(welcome);
		w.findViewById(R.id.welcome_enter).performClick();
		assertFalse(w.getSharedPreferences("config", 0).getBoolean("isFirstCenter", true));
		assertEquals(MainActivity.class.getName(), Host.started(0).getComponent().getClassName());
		assertTrue(w.isFinishing());
	}

	@Test
	public void laterRunStartsPushAndOpensMain() throws Exception {
		Host.firstRunDone();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent main = Host.started(8000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The push service start is read from the application's started services, the same intent
		// PushTest uses to build PollPush.
		assertEquals(PollPush.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
