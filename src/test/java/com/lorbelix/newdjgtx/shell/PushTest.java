package com.lorbelix.newdjgtx.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.RealTabHost;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;
import com.lorbelix.newdjgtx.push.PollPush;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class PushTest {

	@After
	public void tearDown() throws Exception {
		TestServer.restore();
	}

	@Test
	public void pushedVideoIsNotifiedAndTapOpensIt() throws Exception {
		TestServer.serve("push.json", "{\"version\":7,\"item\":{\"type\":\"1\",\"id_data\":\"42\","
				+ "\"video\":\"{base}/files/video/clip.mp4\",\"title\":\"新视频\",\"content\":\"快来看\"}}");
		GTVApplication app = (GTVApplication) RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		app.startBlackIceService();
		Intent asked = shadowOf(app).getNextStartedService();
		Robolectric.buildService(PollPush.class, asked).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 50 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
			Host.pass(100);
		}
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新视频", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("快来看", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// the tap: MainActivity is singleTask, so the running one gets the intent
		main.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		Intent video = Host.started(0);
		assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(TestServer.start() + "/files/video/clip.mp4", video.getStringExtra("url"));
		assertEquals("42", video.getStringExtra("id"));
		assertEquals("点播厅", ((TextView) main.get().findViewById(R.id.titleText)).getText().toString());
	}
}
