/*
 * Robolectric tests of the live tab. It loads a week schedule from live.json, keyed "1" to "7"
 * with Monday as 1, and lists one day's programmes. Today's list must mark and name the programme
 * on air, the day-picker popup must switch to another day, and a newer schedule must replace the
 * cached one. Pressing play now or the airing row must start the video screen. Each test first
 * waits for today's two rows, because the list fills in after the screen opens.
 */
package com.lorbelix.newdjgtx.guess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.R;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveTest extends G {
	/**
	 * The ISO weekday when the test instance is built, from 1 for Monday to 7 for Sunday; it
	 * selects both the data written for today and the day-picker cell that is clicked.
	 */
	private final int today = LocalDate.now().getDayOfWeek().getValue();
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// today: one programme from midnight (airing) and one just before the next midnight; other days one replay
		StringBuilder week = new StringBuilder("{\"weekdays\":{");
		for (int d = 1; d <= 7; d++) {
			// Today's entry lists the 23:59:59 programme first, so the asserts below also check
			// that the list is ordered by start time.
			week.append(d > 1 ? "," : "").append('"').append(d).append("\":").append(d == today
					? "[{\"title\":\"深夜节目\",\"time\":\"23:59:59\"},{\"title\":\"早间节目\",\"time\":\"00:00:00\"}]"
					: "[{\"title\":\"回放" + d + "\",\"time\":\"12:00:00\"}]");
		}
		TestServer.serve("live.json", week.append("}}").toString());
		main = G.main("live");
		list = (ListView) main.findViewById(R.id.listview_tvlive);
	}

	private View row(int i) {
		// A new row is built on each call, without reusing a view.
		return list.getAdapter().getView(i, null, list);
	}

	private String name(int i) {
		return ((TextView) row(i).findViewById(R.id.tv_live_name)).getText().toString();
	}

	@Test
	public void todaysScheduleMarksAndNamesTheAiringProgrammeAndTheWeekStripPicksAnotherDay() throws Exception {
		assertTrue(G.until(10000, () -> list.getAdapter().getCount() == 2));
		assertEquals("早间节目", name(0));
		// Only the airing row carries the live icon drawable; the late programme's row has none.
		assertNotNull(((ImageView) row(0).findViewById(R.id.img_live)).getDrawable());
		assertEquals("深夜节目", name(1));
		assertNull(((ImageView) row(1).findViewById(R.id.img_live)).getDrawable());
		// The header line names the programme now on air.
		assertEquals("早间节目", ((TextView) main.findViewById(R.id.textView2)).getText().toString());
		assertEquals(LocalDate.now().toString(), ((TextView) main.findViewById(R.id.tv_tvlive_title_time)).getText().toString());

		main.findViewById(R.id.rl_datetime).performClick();
		// The day picker is the latest PopupWindow, with seven cells.
		LinearLayout days = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(7, days.getChildCount());
		// For example, on Wednesday today is 3, so cell 3, Thursday, is clicked; on Sunday today
		// is 7, which gives 0, Monday.
		int other = today % 7; // the cell after today's (Monday first), wrapping to Monday
		days.findViewWithTag(other).performClick();
		// The offset is other + 1 - today: +1 from Wednesday, and 0 + 1 - 7 = -6 from Sunday,
		// which is the Monday of the same week.
		LocalDate day = LocalDate.now().plus(other + 1 - today, ChronoUnit.DAYS);
		// The other day has one replay, named after its ISO number, and no row is marked as
		// airing.
		assertTrue(G.until(10000, () -> list.getAdapter().getCount() == 1 && name(0).equals("回放" + (other + 1))));
		assertNull(((ImageView) row(0).findViewById(R.id.img_live)).getDrawable());
		assertEquals(day.toString(), ((TextView) main.findViewById(R.id.tv_tvlive_title_time)).getText().toString());
	}

	@Test
	public void aNewerScheduleReplacesTheCachedOneWithoutDoublingRows() throws Exception {
		assertTrue(G.until(10000, () -> list.getAdapter().getCount() == 2));
		// The screen is closed so that reopening it reads the cached schedule before the new one
		// arrives.
		G.end();
		TestServer.serve("live.json", TestServer.read("live.json").replace("早间节目", "早间新闻"));
		main = G.main("live");
		list = (ListView) main.findViewById(R.id.listview_tvlive);
		assertTrue(G.until(10000, () -> name(0).equals("早间新闻")));
		G.pass(500);
		// Two rows, not four, so the newer schedule replaced the cached rows instead of being
		// added to them.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void playNowAndTheAiringRowHandOverToThePlayer() throws Exception {
		assertTrue(G.until(10000, () -> list.getAdapter().getCount() == 2));
		// Both the play-now button and a click on the airing row must start the component named
		// VideoActivity.
		main.findViewById(R.id.rl_playnow).performClick();
		assertEquals("galmevel.MediaPlay.VideoActivity", G.started(5000).getComponent().getClassName());
		list.performItemClick(row(0), 0, 0);
		assertEquals("galmevel.MediaPlay.VideoActivity", G.started(5000).getComponent().getClassName());
	}
}
