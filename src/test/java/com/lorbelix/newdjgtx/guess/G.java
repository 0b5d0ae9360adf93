package com.lorbelix.newdjgtx.guess;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part in the guess/live/pictures tests: the main screen on a tab, real waits, server data. */
final class G {
	static {
		TestServer.start();
	}

	private static ActivityController<MainActivity> screen;

	/** The main screen on the tab "home", "live", "guess" or "pic" (Robolectric's TabHost keeps no tab views). */
	static MainActivity main(String tab) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
				.putBoolean("isFirstCenter", false).commit();
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
		pass(200);
		return main;
	}

	/** A saved login of the seed account 电竞达人, made days ago (server time). */
	static void loggedIn(int days) {
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
				.putString("token", "seedtoken0001").putString("tokenkey", "seedkey1").putString("account", "电竞达人")
				.putInt("time", (int) (System.currentTimeMillis() / 1000 - days * 86400L)).commit();
	}

	static void pass(long ms) throws InterruptedException {
		until(ms, () -> false);
	}

	/** Idles the main looper in real time until the condition holds (true) or ms pass (false). */
	static boolean until(long ms, BooleanSupplier done) throws InterruptedException {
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

	/** The next activity the app starts, waited for up to ms. */
	static Intent started(long ms) throws InterruptedException {
		Intent[] i = new Intent[1];
		until(ms, () -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return i[0];
	}

	static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	private static final Map<File, byte[]> saved = new HashMap<File, byte[]>();

	/** Puts a data file ({base} = the server) in the stub server's data folder until restore(). */
	static void serve(String name, String json) throws Exception {
		File f = new File(TestServer.dataDir(), name);
		if (!saved.containsKey(f)) {
			saved.put(f, f.exists() ? Files.readAllBytes(f.toPath()) : null);
		}
		Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(TestServer.dataDir(), name).toPath()), StandardCharsets.UTF_8);
	}

	/** Keeps a data file as it is now, for restore() (the app's calls change it). */
	static void keep(String name) throws Exception {
		serve(name, read(name));
	}

	/** Ends the main screen, as leaving the app does. */
	static void end() {
		if (screen != null) {
			screen.pause().stop().destroy();
			screen = null;
		}
	}

	/** Ends the main screen and puts the data files back. */
	static void restore() throws Exception {
		end();
		for (Map.Entry<File, byte[]> e : saved.entrySet()) {
			if (e.getValue() == null) {
				e.getKey().delete();
			} else {
				Files.write(e.getKey().toPath(), e.getValue());
			}
		}
		saved.clear();
	}

	/** Matches: two finished days (-2, -1) and five open ones (1..5); guesses of both seed accounts. */
	static void serveMatches() throws Exception {
		StringBuilder m = new StringBuilder("{\"matches\":[");
		String[][] ms = { { "101", "-2", "A1", "B1", "1" }, { "102", "-1", "A2", "B2", "2" }, { "103", "1", "C1", "D1", "0" },
				{ "104", "2", "C2", "D2", "0" }, { "105", "3", "C3", "D3", "0" }, { "106", "4", "C4", "D4", "0" },
				{ "107", "5", "C5", "D5", "0" } };
		for (String[] x : ms) {
			m.append(x[0].equals("101") ? "" : ",").append("{\"id\":\"").append(x[0]).append("\",\"day\":").append(x[1])
					.append(",\"time\":\"12:00:00\",\"team1name\":\"").append(x[2]).append("\",\"team2name\":\"").append(x[3])
					.append("\",\"team1pic\":\"{base}/files/img/green.png\",\"team2pic\":\"{base}/files/img/blue.png\"")
					.append(",\"team_1_score\":\"2\",\"team_2_score\":\"1\",\"result\":\"").append(x[4]).append("\",\"jc\":\"1\"}");
		}
		serve("matches.json", m.append("]}").toString());
		serve("guesses.json", "[{\"account\":\"电竞达人\",\"id\":\"101\",\"id_result\":\"1\",\"datetime\":\"2014-05-01 10:00:00\"},"
				+ "{\"account\":\"电竞达人\",\"id\":\"102\",\"id_result\":\"1\",\"datetime\":\"2014-05-01 10:00:00\"},"
				+ "{\"account\":\"电竞达人\",\"id\":\"104\",\"id_result\":\"2\",\"datetime\":\"2014-05-01 10:00:00\"},"
				+ "{\"account\":\"gamer01\",\"id\":\"101\",\"id_result\":\"1\",\"datetime\":\"2014-05-01 10:00:00\"},"
				+ "{\"account\":\"gamer01\",\"id\":\"102\",\"id_result\":\"2\",\"datetime\":\"2014-05-01 10:00:00\"}]");
		keep("accounts.json");
	}

	private G() {
	}
}
