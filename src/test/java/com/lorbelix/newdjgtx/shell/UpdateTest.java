/*
 * Robolectric tests of the update check: setUp stubs update.json with version 9.9, then the splash
 * screen or the settings screen must show the "new version 9.9" prompt, and each test checks where
 * the app goes after the user's answer. setUp must run before any screen is built, because the
 * check reads the served response, and tearDown restores the server for the next test. awaitDialog
 * advances the host clock until a dialog that is not a progress dialog appears, and asserts its
 * message.
 */
package com.lorbelix.newdjgtx.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.FunctionActivity;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.SplashActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Before
	public void setUp() throws Exception {
		Host.init();
		Host.firstRunDone();
		// The served "version" is what the prompt must quote ("发现新版本9.9"); a version different
		// from the installed one is what makes the prompt appear at all.
		TestServer.serve("update.json", "{\"id\":\"2\",\"version\":\"9.9\",\"type_system\":\"android\",\"status\":\"1\","
				+ "\"url\":\"{base}/files/apk/gtv.apk\",\"size\":\"0\",\"date\":\"2014-06-01\",\"upcontent\":\"\",\"dlcontent\":\"\"}");
	}

	@After
	public void tearDown() throws Exception {
		TestServer.restore();
	}

	private static AlertDialog awaitDialog() throws Exception {
		// ProgressDialog extends AlertDialog, so a progress dialog shown during the check would
		// otherwise be taken for the prompt; 80 rounds of 100 ms allow about 8 seconds.
		for (int i = 0; i < 80 && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
			Host.pass(100);
		}
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本9.9，是否更新", shadowOf(d).getMessage().toString());
		return d;
	}

	@Test
	public void noGoesOnToMain() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(MainActivity.class.getName(), Host.started(1000).getComponent().getClassName());
	}

	@Test
	public void yesDownloadsRefusesAnUnsignedApkAndGoesOnOnce() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Up to 5000 ms covers the download attempt before MainActivity starts; the extra 500 ms
		// pass and the null from started(0) prove it started only once.
		assertEquals(MainActivity.class.getName(), Host.started(5000).getComponent().getClassName());
		Host.pass(500);
		assertNull(Host.started(0));
		// The refused file must not be left on external storage under GTV with the versioned name.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "GTV/游戏TV9.9.apk").exists());
	}

	@Test
	public void yesWithoutStorageGoesOnToMain() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		AlertDialog d = awaitDialog();
		// Storage is unmounted after the prompt shows and before the click, so only the "yes"
		// handler sees the missing storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), Host.started(1000).getComponent().getClassName());
	}

	@Test
	public void settingsRowChecksTheVersion() throws Exception {
		FunctionActivity f = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		f.findViewById(R.id.linearLayout3).performClick();
		awaitDialog();
	}
}
