/*
 * Robolectric test of the two mobile-data switches in FunctionActivity. Tapping the download box
 * shows a toast and sets the application's download setting, and tapping the play box stores
 * isPlay in the config preferences. A reopened screen shows both boxes checked, and one tap turns
 * each of them off.
 */
package com.lorbelix.newdjgtx.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.activity.FunctionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void mobileDataSwitchesAreSavedAndRead() {
		Host.init();
		FunctionActivity f = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		GTVApplication app = (GTVApplication) f.getApplication();
		((CheckBox) f.findViewById(R.id.cb_download)).performClick();
		assertEquals("开启手机流量下载", ShadowToast.getTextOfLatestToast());
		((CheckBox) f.findViewById(R.id.cb_play)).performClick();
		assertTrue(app.isSettingDownload());
		assertTrue(f.getSharedPreferences("config", 0).getBoolean("isPlay", false));
		// reopened: the boxes show the saved state and one tap turns each off
		f = Robolectric.buildActivity(FunctionActivity.class).setup().get();
		CheckBox download = (CheckBox) f.findViewById(R.id.cb_download);
		CheckBox play = (CheckBox) f.findViewById(R.id.cb_play);
		// The new instance reads the saved state, so both boxes must start checked.
		assertTrue(download.isChecked() && play.isChecked());
		download.performClick();
		play.performClick();
		// The latest toast is the play box's because that box was tapped last, and it must report
		// that watching over mobile data was turned off.
		assertEquals("关闭手机流量在线观看", ShadowToast.getTextOfLatestToast());
		assertFalse(download.isChecked() || play.isChecked() || app.isSettingDownload());
	}
}
