package com.lorbelix.newdjgtx.guess;

import android.os.Environment;
import android.view.View;
import android.widget.TabHost;

import com.lorbelix.newdjgtx.TestHost;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part in the guess/live/pictures tests: the main screen on a tab, server data. A test class that
 * extends G gets the data files put back after each test; one that extends G.Matches is served the matches first.
 */
class G extends TestHost {
	G() {
	}

	abstract static class Matches extends G {
		@Before
		public void serveTheMatches() throws Exception {
			serveMatches();
		}
	}

	@After
	public void tearDown() throws Exception {
		restore();
	}

	static ActivityController<MainActivity> screen;

	/** The main screen on the tab "home", "live", "guess" or "pic" (Robolectric's TabHost keeps no tab views). */
	static MainActivity main(String tab) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		firstRunDone();
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
		pass(200);
		return main;
	}

	/** A saved login of the seed account 电竞达人, made days ago (server time). */
	static void loggedIn(int days) {
		app().getSharedPreferences("config", 0).edit()
				.putString("token", "seedtoken0001").putString("tokenkey", "seedkey1").putString("account", "电竞达人")
				.putInt("time", (int) (System.currentTimeMillis() / 1000 - days * 86400L)).commit();
	}

	static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** Keeps a data file as it is now, for restore() (the app's calls change it). */
	static void keep(String name) throws Exception {
		TestServer.serve(name, TestServer.read(name));
	}

	/** Ends the main screen, as leaving the app does. */
	static void end() throws InterruptedException {
		if (screen != null) {
			// The tabs' loads post to the main looper when they end: let them end while the screen is there.
			until(10000, () -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> java.util.Arrays.toString(t.getStackTrace()).contains("newdjgtx.fragment.")));
			pass(0);
			screen.pause().stop().destroy();
			screen = null;
		}
	}

	/** Ends the main screen and puts the data files back. */
	static void restore() throws Exception {
		end();
		TestServer.restore();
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
		TestServer.serve("matches.json", m.append("]}").toString());
		TestServer.serve("guesses.json", "[{\"account\":\"电竞达人\",\"id\":\"101\",\"id_result\":\"1\",\"datetime\":\"2014-05-01 10:00:00\"},"
				+ "{\"account\":\"电竞达人\",\"id\":\"102\",\"id_result\":\"1\",\"datetime\":\"2014-05-01 10:00:00\"},"
				+ "{\"account\":\"电竞达人\",\"id\":\"104\",\"id_result\":\"2\",\"datetime\":\"2014-05-01 10:00:00\"},"
				+ "{\"account\":\"gamer01\",\"id\":\"101\",\"id_result\":\"1\",\"datetime\":\"2014-05-01 10:00:00\"},"
				+ "{\"account\":\"gamer01\",\"id\":\"102\",\"id_result\":\"2\",\"datetime\":\"2014-05-01 10:00:00\"}]");
		keep("accounts.json");
	}
}
