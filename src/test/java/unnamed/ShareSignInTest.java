package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lorbelix.newdjgtx.TestServer;

import galmevel.MediaPlay.AudioActivity;
import galmevel.MediaPlay.GalmevelEnvironment;
import galmevel.customWidget.CustomWebView;
import galmevel.types.SDKConf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareSignInTest {
	static final String BASE = TestServer.start();

	@Test
	public void shareFromTheAudioBarSignsInThenShares() throws Exception {
		GalmevelEnvironment.setUp(RuntimeEnvironment.getApplication(), new SDKConf());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class);
		intent.putExtra("URL", BASE + "/files/video/clip1.mp4");
		intent.putExtra("channel_name", "电竞电台");
		intent.putExtra("channel_id", 2);
		intent.putExtra("channel_type", 2);
		AudioActivity a = Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
		View shareButton = a.findViewById(102);

		// No account is signed in: the chooser opens, provider 2 shows its sign-in page; denying
		// it returns to the bar.
		WebViewClient client = signIn(a, shareButton);
		CustomWebView web = find(a.getWindow().getDecorView());
		String authorize = shadowOf(web).getLastLoadedUrl();
		Matcher deny = Pattern.compile("id=\"deny\" href=\"([^\"]+)\"").matcher(get(authorize));
		assertTrue(deny.find());
		client.onPageStarted(web, deny.group(1), null);
		assertTrue(shareButton.isShown());
		assertFalse(AccountManager.getInstance().getWeibo(2).isLoggedIn());

		// Again, and the user allows: the page goes to the callback, the token is fetched, the share goes out.
		client = signIn(a, shareButton);
		web = find(a.getWindow().getDecorView());
		authorize = shadowOf(web).getLastLoadedUrl();
		Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(get(authorize));
		assertTrue(allow.find());
		client.onPageStarted(web, allow.group(1), null);
		wait(() -> shareButton.isShown(), 10000);
		assertTrue(AccountManager.getInstance().getWeibo(2).isLoggedIn());
		String shares = get(BASE + "/sdk/oauth/shares");
		assertTrue(shares, shares.contains("\"provider\":\"2\"") && shares.contains("\"status\":\"电竞电台\""));
	}

	/** Share on the bar, provider 2 in the chooser; the host's WebView loads the sign-in page. */
	static WebViewClient signIn(AudioActivity a, View shareButton) throws Exception {
		shareButton.performClick();
		assertFalse(shareButton.isShown());
		button(a.getWindow().getDecorView(), "账号 2").performClick();
		CustomWebView web = find(a.getWindow().getDecorView());
		String authorize = shadowOf(web).getLastLoadedUrl();
		assertTrue(authorize.startsWith(BASE + "/sdk/oauth/authorize?provider=2"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, authorize, null);
		client.onPageFinished(web, authorize);
		assertTrue(web.isShown());
		return client;
	}

	static void wait(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.getAsBoolean());
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static Button button(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	static CustomWebView find(View v) {
		if (v instanceof CustomWebView) {
			return (CustomWebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CustomWebView w = find(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}
}
