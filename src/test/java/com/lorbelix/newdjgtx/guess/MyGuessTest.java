/*
 * Robolectric tests of the screens opened from the guess user panel and the side menu.
 * MyGuessActivity lists the signed-in seed account's guesses, each with a result icon, and
 * MyOrderActivity ranks accounts by their correct and wrong guesses. The tests restore the saved
 * login with G.loggedIn and open each screen through the intent that MainActivity starts. One test
 * scrolls the list page by page, one reopens cached lists while the fetch is held back by locking
 * the Presenter, and one checks the logged-out screen.
 */
package com.lorbelix.newdjgtx.guess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.MyGuessActivity;
import com.lorbelix.newdjgtx.activity.MyOrderActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.presenter.Presenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyGuessTest extends G.Matches {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int status(View row) {
		// Compares the drawable resource that the status icon's background was created from.
		return shadowOf(row.findViewById(R.id.iv_status).getBackground()).getCreatedFromResId();
	}

	/** Opens the user panel's button and launches the screen it starts. */
	private static <T extends android.app.Activity> T open(MainActivity main, int button, Class<T> screen) throws Exception {
		// Waits for the user panel first, because the panel's buttons only work once the saved
		// login has been restored.
		assertTrue(G.until(10000, () -> G.shown(main.findViewById(R.id.user))));
		main.findViewById(button).performClick();
		Intent i = G.started(2000);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return G.launch(i);
	}

	@Test
	public void myGuessesListEachGuessWithItsStatus() throws Exception {
		// The saved login is one day old, within the expiry limit.
		G.loggedIn(1);
		MyGuessActivity my = open(G.main("guess"), R.id.bt_myguess, MyGuessActivity.class);
		ListView l = (ListView) my.findViewById(R.id.lv_myguess);
		// The seed account has three guesses, on matches 101, 102 and 104.
		assertTrue(G.until(10000, () -> l.getAdapter().getCount() == 3));
		// Each row shows the team the user picked: 101 picked team 1, which won, so it is correct;
		// 102 picked team 1, but team 2 won, so it is an error; 104 picked team 2 and has not
		// started.
		String[][] rows = { { "A1", "B1", "A1胜" }, { "A2", "B2", "A2胜" }, { "C2", "D2", "D2胜" } };
		int[] states = { R.drawable.status_correct, R.drawable.status_error, R.drawable.status_nostart };
		for (int i = 0; i < 3; i++) {
			View row = l.getAdapter().getView(i, null, l);
			assertEquals(rows[i][0], text(row, R.id.tv_record_team1));
			assertEquals(rows[i][1], text(row, R.id.tv_record_team2));
			assertEquals(rows[i][2], text(row, R.id.myrecord));
			// Every served match starts at 12:00:00.
			assertTrue(text(row, R.id.date_time).endsWith(" 12:00:00"));
			assertEquals(states[i], status(row));
		}
		assertFalse(G.shown(my.findViewById(R.id.tv_unlogin)));
	}

	/** Four guesses of 电竞达人, none of gamer01. */
	private static void serveFourGuesses() throws Exception {
		StringBuilder g = new StringBuilder("[");
		for (String id : new String[] { "101", "102", "103", "104" }) {
			// Every guess is for team 1, and the whole file is replaced, so gamer01 is left with
			// no guesses.
			g.append(g.length() > 1 ? "," : "").append("{\"account\":\"电竞达人\",\"id\":\"").append(id)
					.append("\",\"id_result\":\"1\",\"datetime\":\"2014-05-01 10:00:00\"}");
		}
		TestServer.serve("guesses.json", g.append("]").toString());
	}

	@Test
	public void aUserWithFourGuessesSeesFourRecordsOnScreen() throws Exception {
		serveFourGuesses();
		G.loggedIn(1);
		MyGuessActivity my = open(G.main("guess"), R.id.bt_myguess, MyGuessActivity.class);
		ListView l = (ListView) my.findViewById(R.id.lv_myguess);
		assertTrue(G.until(10000, () -> l.getAdapter().getCount() == 4));
		G.pass(200);
		// the records wholly on screen, page by page as the user scrolls down
		Set<String> onScreen = new LinkedHashSet<String>();
		ScrollView page = G.find(my, ScrollView.class).get(0);
		Rect shown = new Rect();
		int y;
		do {
			for (int i = 0; i < l.getChildCount(); i++) {
				View row = l.getChildAt(i);
				// A row counts only when its whole height is visible on screen.
				if (row.getHeight() > 0 && row.getGlobalVisibleRect(shown) && shown.height() == row.getHeight()) {
					onScreen.add(text(row, R.id.tv_record_team1));
				}
			}
			y = page.getScrollY();
			// Scrolls down by one page height and stops once scrollY no longer changes; the
			// LinkedHashSet keeps the order in which records were first seen and drops repeats.
			page.scrollBy(0, page.getHeight());
			G.pass(100);
		} while (page.getScrollY() != y);
		// All four records, in match order 101 to 104, must have been fully visible at some point.
		assertEquals(List.of("A1", "A2", "C1", "C2"), new ArrayList<String>(onScreen));
	}

	/** Opens the screen again with its fetch held until it is up; the list then keeps its rows until the main thread takes the new ones. */
	private static void reopenHeld(MainActivity main, int button,
			Class<? extends android.app.Activity> type, int list, int before, int after) throws Exception {
		android.app.Activity screen;
		// The screen is opened while this thread holds the monitor of Presenter.sharePresenter(),
		// so any work that locks the same object waits until the block ends.
		synchronized (Presenter.sharePresenter()) {
			screen = open(main, button, type);
		}
		ListView l = (ListView) screen.findViewById(list);
		// Just after opening, the list still shows the cached row count.
		assertEquals(before, l.getCount());
		String name = screen.getClass().getName() + "$";
		// Waits up to 200 times 50 ms, about 10 s, while any thread's stack contains a frame from
		// a nested class of the screen, whose names start with the class name followed by "$".
		for (int i = 0; i < 200 && Thread.getAllStackTraces().values().stream().anyMatch(t -> Arrays.toString(t).contains(name)); i++) {
			Thread.sleep(50);
		}
		// the fetch is done but the main thread has not run: ListView throws on a layout if its adapter's count moved
		assertEquals(before, l.getAdapter().getCount());
		// The new rows must then reach both the list and its adapter.
		assertTrue(G.until(10000, () -> l.getCount() == after && l.getAdapter().getCount() == after));
	}

	@Test
	public void cachedListsTakeNewRowsOnTheMainThread() throws Exception {
		G.loggedIn(1);
		MainActivity main = G.main("guess");
		ListView guesses = (ListView) open(main, R.id.bt_myguess, MyGuessActivity.class).findViewById(R.id.lv_myguess);
		ListView ranking = (ListView) open(main, R.id.tv_rank, MyOrderActivity.class).findViewById(R.id.lv_myorder);
		// Three guesses, and a ranking of two accounts.
		assertTrue(G.until(10000, () -> guesses.getCount() == 3 && ranking.getCount() == 2));
		serveFourGuesses();
		reopenHeld(main, R.id.bt_myguess, MyGuessActivity.class, R.id.lv_myguess, 3, 4);
		// With four guesses served for the seed account, the guesses list grows from 3 to 4, and
		// the ranking shrinks from 2 to 1 because gamer01 no longer has any guesses.
		reopenHeld(main, R.id.tv_rank, MyOrderActivity.class, R.id.lv_myorder, 2, 1);
	}

	@Test
	public void myGuessesFromTheSideMenuAskToLogInFirst() throws Exception {
		// No saved login, so the screen opened from the side menu shows tv_unlogin and an empty
		// list.
		MainActivity main = G.main("home");
		main.findViewById(R.id.title_menu).performClick();
		G.pass(200);
		main.findViewById(R.id.iv_myguess).performClick();
		Intent i = G.started(2000);
		assertEquals(MyGuessActivity.class.getName(), i.getComponent().getClassName());
		MyGuessActivity my = G.launch(i);
		assertTrue(G.shown(my.findViewById(R.id.tv_unlogin)));
		assertEquals(0, ((ListView) my.findViewById(R.id.lv_myguess)).getCount());
	}

	@Test
	public void theRankingListsAccountsByCorrectGuesses() throws Exception {
		G.loggedIn(1);
		MyOrderActivity rank = open(G.main("guess"), R.id.tv_rank, MyOrderActivity.class);
		assertEquals("竞猜榜", text(rank.getWindow().getDecorView(), R.id.titleText));
		ListView l = (ListView) rank.findViewById(R.id.lv_myorder);
		assertTrue(G.until(10000, () -> l.getAdapter().getCount() == 2));
		// gamer01 got both finished matches right, while the seed account won 101 and lost 102,
		// which gives this order.
		String[][] rows = { { "gamer01", "胜2 负0", "第1名" }, { "电竞达人", "胜1 负1", "第2名" } };
		for (int i = 0; i < 2; i++) {
			View row = l.getAdapter().getView(i, null, l);
			assertEquals(rows[i][0], text(row, R.id.tv_account));
			assertEquals(rows[i][1], text(row, R.id.tv_record));
			assertEquals(rows[i][2], text(row, R.id.tv_rank));
		}
	}
}
