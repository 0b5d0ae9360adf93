package com.lorbelix.newdjgtx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the host does in every area's tests (the areas' helpers extend it): the stub server started before any
 * app class loads, a device, real waits with the main looper idled, the activities the app starts, views by text.
 */
public class TestHost {
	public static final String BASE = TestServer.start();

	protected TestHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A device with storage mounted, on Wi-Fi. */
	public static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
	}

	public static void firstRunDone() {
		app().getSharedPreferences("config", 0).edit().putBoolean("isFirstCenter", false).commit();
	}

	/** Idles the main looper in real time until the condition holds (true) or ms pass (false). */
	public static boolean until(long ms, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (done.getAsBoolean()) {
					return true;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(100);
		}
	}

	public static void pass(long ms) throws InterruptedException {
		until(ms, () -> false);
	}

	/** Waits in real time, moving the main looper's clock along, until the condition holds; fails after ms. */
	public static void waitFor(String what, long ms, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The next activity the app asked to start (null if none). */
	public static Intent started() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The next activity the app starts, waited for up to ms. */
	public static Intent started(long ms) throws InterruptedException {
		Intent[] i = new Intent[1];
		until(ms, () -> (i[0] = started()) != null);
		return i[0];
	}

	/** Launches the activity an intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Taps a button of the dialog. */
	public static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views of a type on the screen. */
	public static <T extends View> List<T> find(Activity a, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(a.getWindow().getDecorView(), type, found);
		return found;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}

	/** The view in the tree that shows the text. */
	public static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view that takes a tap at the middle of v: the topmost shown view there that handles clicks. */
	public static View tapped(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		return hit(v.getRootView(), at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
	}

	/** Android hands a touch to the last-added child under it first, down the tree, until a view takes it. */
	private static View hit(View v, int x, int y) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		if (v.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.getWidth()
				|| y >= at[1] + v.getHeight()) {
			return null;
		}
		for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			View found = hit(((ViewGroup) v).getChildAt(i), x, y);
			if (found != null) {
				return found;
			}
		}
		return v.isClickable() || v.isLongClickable() ? v : null;
	}
}
