package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.lorbelix.newdjgtx.TestHost;
import com.lorbelix.newdjgtx.TestServer;

import galmevel.MediaPlay.AudioActivity;
import galmevel.MediaPlay.GalmevelEnvironment;
import galmevel.customWidget.CustomWebView;
import galmevel.types.SDKConf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareSignInTest {
	static final String BASE = TestHost.BASE;

	@Test
	public void shareFromTheAudioBarSignsInThenShares() throws Exception {
		AudioActivity a = audioScreen();
		View shareButton = a.findViewById(102);

		// No account is signed in: the chooser opens, provider 2 shows its sign-in page; denying
		// it returns to the bar, which takes the next tap.
		WebViewClient client = signIn(a, shareButton);
		CustomWebView web = TestHost.find(a, CustomWebView.class).get(0);
		String authorize = shadowOf(web).getLastLoadedUrl();
		Matcher deny = Pattern.compile("id=\"deny\" href=\"([^\"]+)\"").matcher(get(authorize));
		assertTrue(deny.find());
		client.onPageStarted(web, deny.group(1), null);
		assertTrue(shareButton.isShown());
		assertFalse(AccountManager.getInstance().getWeibo(2).isLoggedIn());

		// Again, and the user allows: the page goes to the callback, the token is fetched, the share goes out.
		client = signIn(a, shareButton);
		web = TestHost.find(a, CustomWebView.class).get(0);
		authorize = shadowOf(web).getLastLoadedUrl();
		Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(get(authorize));
		assertTrue(allow.find());
		client.onPageStarted(web, allow.group(1), null);
		TestHost.waitFor("the share bar", 10000, () -> top(a, shareButton) == shareButton);
		assertTrue(AccountManager.getInstance().getWeibo(2).isLoggedIn());
		String shares = get(BASE + "/sdk/oauth/shares");
		assertTrue(shares, shares.contains("\"provider\":\"2\"") && shares.contains("\"status\":\"电竞电台\""));

		// Signed in, share opens the panel, and its button shares again.
		tap(a, shareButton);
		tap(a, TestHost.withText(a.getWindow().getDecorView(), "分享"));
		TestHost.waitFor("the share bar", 10000, () -> top(a, shareButton) == shareButton);
		assertEquals(2, get(BASE + "/sdk/oauth/shares").split("电竞电台").length - 1);
	}

	@Test
	public void smsSignInSaysSoWhenTheServerNamesNoNumber() throws Exception {
		TestServer.serve("sdk/smsnumber.xml", "<sms></sms>");
		try {
			AudioActivity a = audioScreen();
			tap(a, a.findViewById(102));
			tap(a, TestHost.withText(a.getWindow().getDecorView(), "账号 1"));
			tap(a, TestHost.withText(a.getWindow().getDecorView(), "短信登录"));
			TestHost.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			TestHost.waitFor("the no-number message", 10000, () -> "未能获取短信登录号码。".equals(
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		} finally {
			TestServer.restore();
		}
	}

	/** The audio screen playing the radio channel, with the SDK set up. */
	static AudioActivity audioScreen() {
		// A new app process: no account is signed in.
		AuthStateStore.getInstance().reset(null, 2);
		GalmevelEnvironment.setUp(RuntimeEnvironment.getApplication(), new SDKConf());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class);
		intent.putExtra("URL", BASE + "/files/video/clip1.mp4");
		intent.putExtra("channel_name", "电竞电台");
		intent.putExtra("channel_id", 2);
		intent.putExtra("channel_type", 2);
		return Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
	}

	/** Share on the bar, provider 2 in the chooser; the host's WebView loads the sign-in page. */
	static WebViewClient signIn(AudioActivity a, View shareButton) throws Exception {
		tap(a, shareButton);
		assertFalse(shareButton.isShown());
		tap(a, TestHost.withText(a.getWindow().getDecorView(), "账号 2"));
		CustomWebView web = TestHost.find(a, CustomWebView.class).get(0);
		String authorize = shadowOf(web).getLastLoadedUrl();
		assertTrue(authorize.startsWith(BASE + "/sdk/oauth/authorize?provider=2"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, authorize, null);
		client.onPageFinished(web, authorize);
		assertTrue(web.isShown());
		View cancel = TestHost.withText(a.getWindow().getDecorView(), "取消");
		assertSame(cancel, top(a, cancel));
		return client;
	}

	/** Taps v as a user does: v must be the view that takes a touch at its centre. */
	static void tap(Activity a, View v) {
		assertSame(v, top(a, v));
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view that takes a touch at v's centre, found as Android dispatches it: top-most child first. */
	static View top(Activity a, View v) {
		shadowOf(Looper.getMainLooper()).idle();
		return TestHost.tapped(v);
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
