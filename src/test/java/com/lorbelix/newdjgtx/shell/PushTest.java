/*
 * Robolectric tests of push notifications from PollPush and of opening the pushed item from the
 * notification. posted serves push.json with a version and an item and asks GTVApplication to
 * start the push service. It then runs PollPush with the intent the app asked for and returns the
 * first notification once one is posted. The tap is replayed by handing the saved content intent
 * to MainActivity, either as a new intent to a running instance or as the start intent of a new
 * one, and the tests check the screen that opens. polling and sleeping count PollPush's sleeping
 * threads to check that polling goes on and is not doubled.
 */
package com.lorbelix.newdjgtx.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.RealTabHost;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;
import com.lorbelix.newdjgtx.push.PollPush;
import com.lorbelix.newdjgtx.util.FileIO;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class PushTest {
	@Before
	public void setUp() {
		Host.init();
	}

	@After
	public void tearDown() throws Exception {
		TestServer.restore();
	}

	/** Serves a push item, lets PollPush (started as the app asks) post it, and returns the notification. */
	private static Notification posted(String version, String item) throws Exception {
		// The version is spliced in as raw JSON, so callers pass a number such as 7 or a quoted
		// JSON string.
		TestServer.serve("push.json", "{\"version\":" + version + ",\"item\":" + item + "}");
		GTVApplication app = (GTVApplication) RuntimeEnvironment.getApplication();
		app.startPushService();
		// The service is built from exactly the intent the app itself asked to start.
		Intent asked = shadowOf(app).getNextStartedService();
		Robolectric.buildService(PollPush.class, asked).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls the notification manager up to 50 times with Host.pass(100) between checks; if
		// nothing is posted by then, get(0) throws and the test fails.
		for (int i = 0; i < 50 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
			Host.pass(100);
		}
		return shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void pushedVideoIsNotifiedAndTapOpensIt() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Type 1 carries a video URL and the id 42, and the tap must start VideoViewActivity with
		// them.
		Notification n = posted("7", "{\"type\":\"1\",\"id_data\":\"42\","
				+ "\"video\":\"{base}/files/video/clip.mp4\",\"title\":\"新视频\",\"content\":\"快来看\"}");
		assertEquals("新视频", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("快来看", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// the tap: MainActivity is singleTask, so the running one gets the intent
		main.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		Intent video = Host.started(0);
		assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
		// The {base} placeholder in the served item comes back as the TestServer.start() address
		// in the url extra.
		assertEquals(TestServer.start() + "/files/video/clip.mp4", video.getStringExtra("url"));
		assertEquals("42", video.getStringExtra("id"));
		// The main screen stays on the 点播厅 tab while the video opens over it.
		assertEquals("点播厅", ((TextView) main.get().findViewById(R.id.titleText)).getText().toString());
	}

	@Test
	public void tapWhileTheAppIsInTheBackgroundOpensTheItem() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.pass(300);
		// Home: the main screen is stopped and its state saved; the tap brings it back with the item's intent
		main.pause().saveInstanceState(new Bundle()).stop();
		main.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("pic"));
		main.restart().resume();
		Host.pass(300);
		assertEquals("红人馆", ((TextView) main.get().findViewById(R.id.titleText)).getText().toString());
		assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("pic").isVisible());
	}

	@Test
	public void tapAfterQuitOpensThePushedItem() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.pass(300);
		// Two back-key downs quit, as in MainScreenTest, and the activity is then destroyed so
		// that no main screen remains.
		for (int i = 0; i < 2; i++) {
			main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		assertTrue(main.get().isFinishing());
		main.pause().stop().destroy();
		// Type 3 with id 5 is the picture item, and its tap must open the pic tab, 红人馆, in a new
		// MainActivity.
		Notification n = posted("8", "{\"type\":\"3\",\"id_data\":\"5\",\"video\":\"\",\"title\":\"新图集\","
				+ "\"content\":\"美图\"}");
		// the tap: no main screen runs, so a new one starts with the item's intent
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent())
				.setup().get();
		Host.pass(300);
		assertEquals("红人馆", ((TextView) opened.findViewById(R.id.titleText)).getText().toString());
		assertTrue(opened.getSupportFragmentManager().findFragmentByTag("pic").isVisible());
	}

	/** PollPush's polling threads that have polled and now sleep until the next poll. */
	private static int sleeping() {
		// Counts live threads in TIMED_WAITING whose stack trace names PollPush; the name match
		// also covers its nested classes, since their names start with it.
		int n = 0;
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey().getState() == Thread.State.TIMED_WAITING
					&& Arrays.toString(t.getValue()).contains(PollPush.class.getName())) {
				n++;
			}
		}
		return n;
	}

	/** Starts PollPush as the app asks, starts times, and returns how many polling threads then sleep. */
	private static int polling(int starts) throws Exception {
		GTVApplication app = (GTVApplication) RuntimeEnvironment.getApplication();
		app.startPushService();
		// The service is created once, so every start below goes to the same instance.
		ServiceController<PollPush> s = Robolectric.buildService(PollPush.class, shadowOf(app).getNextStartedService()).create();
		// Sleeping threads left from earlier calls are counted first and subtracted, so only
		// threads from these starts are returned.
		int before = sleeping();
		for (int i = 1; i <= starts; i++) {
			s.startCommand(0, i);
		}
		// With starts of 2 and only one polling thread, the condition never holds. The wait then
		// runs its full 5000, which gives a second thread time to appear, and the result is 1 only
		// if none did.
		Host.until(5000, () -> sleeping() - before >= starts);
		return sleeping() - before;
	}

	@Test
	public void aVersionEndingInANewlineIsPushed() throws Exception {
		// The Java literal yields a JSON string of 34 followed by an escaped newline, and that
		// version must still lead to a notification.
		Notification n = posted("\"34\\n\"", "{\"type\":\"2\",\"id_data\":\"\",\"video\":\"\",\"title\":\"直播\",\"content\":\"开播了\"}");
		assertEquals("直播", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
	}

	@Test
	public void anUnknownItemOrAFailedVersionRequestPostsNothingAndPollingGoesOn() throws Exception {
		// Type 4 is not a known item, so nothing may be posted; yet the version 13 must be stored
		// and one polling thread must still be sleeping.
		TestServer.serve("push.json", "{\"version\":13,\"item\":{\"type\":\"4\",\"id_data\":\"1\",\"video\":\"\","
				+ "\"title\":\"新\",\"content\":\"新\"}}");
		assertEquals(1, polling(1));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		FileIO stored = FileIO.getShareFileIo(RuntimeEnvironment.getApplication());
		assertEquals("13", stored.readFile());
		TestServer.serve("push.json", "[]"); // the version request fails (HTTP 500)
		// After the failed request the stored version stays 13 and nothing is posted, while
		// polling still goes on with one sleeping thread.
		assertEquals(1, polling(1));
		assertEquals("13", stored.readFile());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void aSecondStartKeepsOnePollingThread() throws Exception {
		// Two starts of the same service instance must leave one sleeping thread, not two.
		assertEquals(1, polling(2));
	}
}
