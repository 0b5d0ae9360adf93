/*
 * Tests the error dialogs of the video channel screen: unknown channel, channel without streams, a
 * stream that cannot play, and the warning when the network switches to mobile data. Each test
 * opens VideoActivity through Sdk.open, waits for the dialog with Sdk.dialog, compares Sdk.text,
 * which the expectations show as "title|message", clicks a button, and leaves the screen with
 * Sdk.leave. Changes to the served channel list are undone with TestServer.restore in a finally
 * block, so later tests see the normal list.
 */
package galmevel.MediaPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lorbelix.newdjgtx.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChannelErrorsTest {

	/** The channel's screen shows the error dialog, and its button closes the screen. */
	private static void closesWithTheDialog(String channel, String text) throws Exception {
		ActivityController<VideoActivity> c = Sdk.open(Sdk.play(Sdk.host(), channel));
		AlertDialog d = Sdk.dialog();
		assertEquals(text, Sdk.text(d));
		Sdk.click(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(c.get().isFinishing());
		Sdk.leave(c);
	}

	@Test
	public void unknownChannelShowsTheNoChannelDialogAndCloses() throws Exception {
		closesWithTheDialog("NOSUCHCH", "错误|没有找到这个频道。");
	}

	@Test
	public void channelWithoutStreamShowsTheNoSourceDialog() throws Exception {
		// Only the first "1" entry changes: its streams array becomes empty and the former entries
		// follow under an "old" key; the brace and bracket are escaped because they are regex
		// metacharacters.
		TestServer.serve("sdk/channels.json", TestServer.read("sdk/channels.json").replaceFirst(
				"\"1\": \\{\"type\": \"1\", \"streams\": \\[", "\"1\": {\"type\": \"1\", \"streams\": [], \"old\": ["));
		try {
			closesWithTheDialog("ZXZCVXVM", "错误|未找到可以播放的节目源。");
		} finally {
			TestServer.restore();
		}
	}

	@Test
	public void streamThatCannotPlayShowsTheErrorDialogWithExitAndStay() throws Exception {
		// The stream is not one the media host can play.
		ActivityController<VideoActivity> c = Sdk.open(Sdk.play(Sdk.host(), "ZXZCVXVM"));
		AlertDialog d = Sdk.dialog();
		// No Sdk.media call registers this stream, unlike the mobile-data test, so playback fails
		// and the error dialog appears.
		assertEquals("提示|播放出错，是否退出播放？", Sdk.text(d));
		assertEquals("继续等待", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The negative button "继续等待" only dismisses the dialog; the screen stays open, and exit is
		// left to the positive "退出".
		Sdk.click(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(d.isShowing());
		assertFalse(c.get().isFinishing());
		assertEquals("退出", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		Sdk.leave(c);
	}

	@Test
	public void switchToMobileDataWarnsOnce() throws Exception {
		Intent intent = Sdk.play(Sdk.host(), "ZXZCVXVM");
		// Registering the clip makes the stream playable, so Sdk.playing can wait for real
		// playback before the network changes.
		Sdk.media("/files/video/clip.mp4");
		ActivityController<VideoActivity> c = Sdk.open(intent);
		Sdk.playing(c.get());
		// The warning needs a switch from Wi-Fi to mobile, so Wi-Fi is reported first.
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		AlertDialog d = Sdk.dialog();
		assertEquals("提示|网络已切换到移动数据，继续播放会产生流量费用。", Sdk.text(d));
		Sdk.click(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(c.get().isFinishing());
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		// The second switch shows no new dialog: the latest dialog is still the first warning.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		Sdk.leave(c);
	}

	/** The device's active network changes, and Android tells the apps. */
	private static void network(int type, String name) throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		// Arguments are the detailed state, network type, subtype 0, available and the connection
		// state.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		// The type name is set by reflection so that getTypeName returns "WIFI" or "MOBILE" for
		// the screen's receiver.
		ReflectionHelpers.setField(info, "mTypeName", name);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
