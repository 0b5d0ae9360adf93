/*
 * Robolectric test of crash reporting across a restart. An uncaught exception in a worker thread
 * must leave an error log at GTVApplication.PATH_ERROR_LOG. The next SplashActivity must then
 * finish, delete that file and hand its contents to ActErrorReport, whose error_text starts with
 * error.log and contains the exception message.
 */
package com.lorbelix.newdjgtx.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.SplashActivity;
import com.lorbelix.newdjgtx.debug.ActErrorReport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void crashIsReportedAtNextStart() throws Exception {
		Host.init();
		Thread crash = new Thread("worker") {
			public void run() {
				throw new IllegalStateException("boom in worker");
			}
		};
		crash.start();
		// join returns only after the thread has died, and the uncaught-exception handler runs in
		// that thread before it dies, so the log exists by the time the file is checked.
		crash.join();
		assertTrue(new File(GTVApplication.PATH_ERROR_LOG).exists());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.isFinishing());
		assertFalse(new File(GTVApplication.PATH_ERROR_LOG).exists());
		Intent report = Host.started(0);
		assertEquals(MainActivity.class.getName(), Host.started(0).getComponent().getClassName());
		ActErrorReport a = Host.launch(report);
		String shown = ((TextView) a.findViewById(R.id.error_text)).getText().toString();
		assertTrue(shown, shown.contains("boom in worker") && shown.startsWith("error.log"));
	}
}
