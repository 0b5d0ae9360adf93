/*
 * Robolectric tests of the guess tab's two pagers: vp_list for open days and vped_list for
 * finished days, one page per day. They cover the scrolling tab strip, the previous and next
 * buttons, the "加载更多" footer that reloads a day, and the reuse of a row's support-rate views. The
 * data comes from G.Matches, which serves open days 1 to 5 and finished days -2 and -1. The
 * helpers build rows with the adapter's getView on a fresh view, so they do not depend on which
 * rows are laid out.
 */
package com.lorbelix.newdjgtx.guess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.adapter.BasePageAdapter;
import com.lorbelix.newdjgtx.widget.ScrollingTabs;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuessTabTest extends G.Matches {
	/**
	 * Indexed by DayOfWeek.getValue() - 1, so Monday, whose value is 1, maps to "周一".
	 */
	private static final String[] WEEK = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = G.main("guess");
	}

	/** The match list of a pager's page. */
	static ListView page(ViewPager vp, int i) {
		// This assumes the root view of each page fragment is its ListView.
		Fragment f = ((BasePageAdapter) vp.getAdapter()).getItem(i);
		return (ListView) f.getView();
	}

	/** Team 1 of row i (row 0 is the list's header) of a page. */
	static String team1(ViewPager vp, int page, int row) {
		ListView l = page(vp, page);
		// Row 0 is the header, so row 1 holds the first match of the day.
		return ((TextView) l.getAdapter().getView(row, null, l).findViewById(R.id.tv_guess_teamname1)).getText().toString();
	}

	private static String tab(ScrollingTabs tabs, int i) {
		// The first child of the strip is a LinearLayout that holds one TextView per tab.
		return ((TextView) ((LinearLayout) tabs.getChildAt(0)).getChildAt(i)).getText().toString();
	}

	@Test
	public void openAndFinishedDaysPageTheirMatchesWithIndicatorButtonsAndLoadMore() throws Exception {
		ViewPager vp = (ViewPager) main.findViewById(R.id.vp_list);
		ScrollingTabs tabs = (ScrollingTabs) main.findViewById(R.id.guessing_indicator);
		// Five pages, one for each open day 1 to 5; page 0 is day 1, whose first match is C1.
		assertTrue(G.until(15000, () -> vp.getAdapter().getCount() == 5 && team1(vp, 0, 1).equals("C1")));
		LocalDate d1 = LocalDate.now().plusDays(1);
		// substring(5) drops the year and dash from the ISO date, leaving month-day, and the
		// weekday in brackets is taken from WEEK.
		assertEquals(d1.toString().substring(5) + "(" + WEEK[d1.getDayOfWeek().getValue() - 1] + ")", tab(tabs, 0));
		assertEquals("C2", team1(vp, 1, 1));

		// The next and previous buttons must land on pages 3, 4 and then 1, and on page 4 its tab
		// cell is selected.
		main.findViewById(R.id.iv_next).performClick();
		assertEquals(3, vp.getCurrentItem());
		main.findViewById(R.id.iv_next).performClick();
		assertEquals(4, vp.getCurrentItem());
		assertTrue(((LinearLayout) tabs.getChildAt(0)).getChildAt(4).isSelected());
		main.findViewById(R.id.iv_last).performClick();
		assertEquals(1, vp.getCurrentItem());
		((LinearLayout) tabs.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(0, vp.getCurrentItem());

		// a match added on day 1 reaches the page by "load more"; a guess on C1's rival came meanwhile
		TestServer.serve("guesses.json", TestServer.read("guesses.json").replace("}]", "},{\"account\":\"gamer01\",\"id\":\"103\",\"id_result\":\"2\"}]"));
		// Match 108 is added on day 1 with no guesses, and it only appears once the day is
		// reloaded.
		TestServer.serve("matches.json", TestServer.read("matches.json").replace("]}", ",{\"id\":\"108\",\"day\":1,\"time\":\"18:00:00\","
				+ "\"team1name\":\"E1\",\"team2name\":\"F1\",\"team1pic\":\"\",\"team2pic\":\"\",\"team_1_score\":\"0\","
				+ "\"team_2_score\":\"0\",\"result\":\"0\",\"jc\":\"1\"}]}"));
		ListView l = page(vp, 0);
		// The list must lay out at least the header and one row before it can be scrolled.
		G.until(2000, () -> l.getChildCount() > 1);
		l.scrollListBy(l.getHeight()); // the footer lies below the first match: scroll down to it, as a user does
		G.withText(l, "加载更多").performClick();
		// Four adapter rows: the header, C1 at 1, E1 at 2 and the footer at 3.
		assertTrue(G.until(10000, () -> l.getAdapter().getCount() == 4 && team1(vp, 0, 2).equals("E1")));
		// the row that showed team 2's rate, reused for E1's match with no guesses, shows team 1's 50% alone
		View row = l.getAdapter().getView(1, null, l);
		assertTrue(G.shown(row.findViewById(R.id.tv_support_team2)));
		// The C1 row is passed back as convertView, so the adapter itself must hide the
		// tv_support_team2 that it showed before.
		row = l.getAdapter().getView(2, row, l);
		assertFalse(G.shown(row.findViewById(R.id.tv_support_team2)));
		// a fresh list with no match that day leaves the page as it was, and the load ends
		TestServer.serve("matches.json", TestServer.read("matches.json").replace("\"day\":1,", "\"day\":9,"));
		View footer = l.getAdapter().getView(3, null, l);
		G.withText(footer, "加载更多").performClick();
		// The footer showing "加载更多" again marks the end of the load, and the count staying at 4
		// shows that the page was left as it was.
		assertTrue(G.until(10000, () -> G.withText(footer, "加载更多") != null));
		assertEquals(4, l.getAdapter().getCount());

		main.findViewById(R.id.rl_guessed).performClick();
		ViewPager done = (ViewPager) main.findViewById(R.id.vped_list);
		// Two finished pages, for days -2 and -1; the pager opens on the latest one, page 1, whose
		// first match is A2.
		assertTrue(G.until(15000, () -> done.getAdapter().getCount() == 2 && team1(done, 1, 1).equals("A2")));
		assertEquals(1, done.getCurrentItem());
		assertTrue(G.shown(done) && G.shown(main.findViewById(R.id.rl_guessed_date)));
		assertFalse(G.shown(vp) || G.shown(main.findViewById(R.id.rl_guess_date)));
		main.findViewById(R.id.ived_last).performClick();
		assertEquals(0, done.getCurrentItem());
		assertEquals("A1", team1(done, 0, 1));

		// Going back to the open list hides the finished pager again.
		main.findViewById(R.id.rl_guessing).performClick();
		assertTrue(G.shown(vp) && !G.shown(done));
	}
}
