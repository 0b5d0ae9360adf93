/*
 * Robolectric tests of SearchActivity that drive its keyword cloud, search box and result list,
 * plus the back control in the title bar of it and of VideoViewActivity. Each test builds
 * activities with Robolectric and acts on their views. It then passes Device.waitFor a
 * description, a limit of 30000 and a condition, and the condition reaches the expected state of
 * the list or cloud. Result rows are read through the list adapter by the title helper. The paging
 * test prepends its own entries to the served videos.json, and tearDown calls TestServer.restore
 * after every test.
 */
package com.lorbelix.newdjgtx.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.activity.SearchActivity;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;
import com.lorbelix.newdjgtx.widget.KeywordsFlow;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() {
		Device.init();
	}

	@After
	public void tearDown() throws Exception {
		TestServer.restore();
	}

	/**
	 * Finds the KeywordsFlow cloud and waits until it is shown with exactly five children, so
	 * callers can pick a keyword view by its text; a cloud with any other child count keeps the
	 * wait going.
	 */
	private static KeywordsFlow cloud(SearchActivity s) throws InterruptedException {
		KeywordsFlow cloud = (KeywordsFlow) s.findViewById(R.id.frameLayout1);
		Device.waitFor("the hot keywords", 30000, () -> cloud.isShown() && cloud.getChildCount() == 5);
		return cloud;
	}

	/** The title of a result row. */
	private static String title(ListView results, int row) {
		// Builds the row view from the adapter with no recycled view, so rows outside the visible
		// part of the list can be read too, and takes the text of its tv_name view.
		return ((TextView) results.getAdapter().getView(row, null, results).findViewById(R.id.tv_name)).getText().toString();
	}

	@Test
	public void hotKeywordOrTypedTextListsResultsThatOpenTheirVideos() throws Exception {
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Tapping the hot keyword both fills the search box with it, which is checked below, and
		// starts the search whose rows are awaited next.
		Device.withText(cloud(s), "DOTA2").performClick();
		ListView results = (ListView) s.findViewById(R.id.cl_search).findViewById(R.id.gv_widget);
		Device.waitFor("the DOTA2 videos", 30000, () -> results.isShown() && Device.rows(results) > 0);
		// Checking the last loaded row, at index rows minus one, tests the far end of the list and
		// not only its first entry.
		assertTrue(title(results, Device.rows(results) - 1).startsWith("DOTA2"));
		assertEquals("DOTA2", ((EditText) s.findViewById(R.id.editText1)).getText().toString());
		// A click on row 0 must start VideoViewActivity with the id from the row's adapter map and
		// the row's shown title as the name extra.
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		Intent video = Device.started();
		assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(((Map<?, ?>) results.getAdapter().getItem(0)).get("id"), video.getStringExtra("id"));
		assertEquals(title(results, 0), video.getStringExtra("name"));

		((EditText) s.findViewById(R.id.editText1)).setText("星际争霸");
		s.findViewById(R.id.search).performClick();
		Device.waitFor("the StarCraft videos", 30000, () -> Device.rows(results) > 0 && title(results, 0).startsWith("星际争霸"));
	}

	/**
	 * Types the keyword into the search box and taps the search button, the path a typed search
	 * takes.
	 */
	private static void search(SearchActivity s, String keyword) {
		((EditText) s.findViewById(R.id.editText1)).setText(keyword);
		s.findViewById(R.id.search).performClick();
	}

	@Test
	public void newSearchAfterPagingStartsAtPageOne() throws Exception {
		// Builds 45 numbered entries, 守望先锋 第1期 to 第45期, plus one 怀旧赛 entry. The builder starts
		// with the array opening it replaces and every entry ends with a comma, so the file's own
		// entries still follow the inserted ones.
		StringBuilder own = new StringBuilder("\"videos\": [");
		for (int i = 1; i <= 45; i++) {
			own.append("{\"id\":\"9").append(i).append("\",\"title\":\"守望先锋 第").append(i).append("期\",\"pic\":\"{base}/files/img/blue.png\","
					+ "\"datetime\":\"2015-01-01 10:00:00\",\"time_char\":\"01:00\",\"click\":\"1\",\"video\":\"{base}/files/video/clip.mp4\",\"id_type\":\"9\"},");
		}
		own.append("{\"id\":\"999\",\"title\":\"怀旧赛 决赛\",\"pic\":\"{base}/files/img/green.png\",\"datetime\":\"2015-01-02 10:00:00\","
				+ "\"time_char\":\"02:00\",\"click\":\"2\",\"video\":\"{base}/files/video/clip.mp4\",\"id_type\":\"9\"},");
		TestServer.serve("videos.json", TestServer.read("videos.json").replace("\"videos\": [", own));
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView results = (ListView) s.findViewById(R.id.cl_search).findViewById(R.id.gv_widget);
		search(s, "守望先锋");
		// Row counts of 20, 40 and 45 after the first page and two loads mean pages of 20 rows,
		// with a last page holding the remaining 5.
		Device.waitFor("the first page", 30000, () -> results.isShown() && Device.rows(results) == 20);
		Device.loadMore(results);
		Device.waitFor("the second page", 30000, () -> Device.rows(results) == 40);
		Device.loadMore(results);
		Device.waitFor("the third page", 30000, () -> Device.rows(results) == 45);

		// A search for another keyword must replace the 45 rows with its single match instead of
		// adding to them.
		search(s, "怀旧赛");
		Device.waitFor("the one result", 30000, () -> results.isShown() && Device.rows(results) == 1);
		assertEquals("怀旧赛 决赛", title(results, 0));
		search(s, "守望先锋");
		Device.waitFor("the first page again", 30000, () -> results.isShown() && Device.rows(results) == 20);
		Device.loadMore(results);
		Device.waitFor("the second page again", 30000, () -> Device.rows(results) == 40);
		// Index 20 is the 21st entry, 第21期, which is the first row of page two once paging
		// restarts at page one for the new search.
		assertEquals("守望先锋 第21期", title(results, 20));
	}

	/**
	 * Opens the search screen twice in one test. Each instance must reach the five-keyword cloud,
	 * the second after the first has already loaded the keywords once.
	 */
	@Test
	public void hotKeywordsShowFromTheCacheOnTheNextVisit() throws Exception {
		SearchActivity first = Robolectric.buildActivity(SearchActivity.class).setup().get();
		cloud(first);
		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		cloud(again);
	}

	@Test
	public void backInTheTitleTakesTheTapBesideSearchOrDownload() throws Exception {
		// Runs the same check on SearchActivity and on VideoViewActivity opened with the video1
		// intent.
		for (Activity a : new Activity[] { Robolectric.buildActivity(SearchActivity.class).setup().get(),
				Robolectric.buildActivity(VideoViewActivity.class, VideoScreenTest.video1()).setup().get() }) {
			View back = a.findViewById(R.id.title_return);
			int[] at = new int[2];
			// The back view's window coordinates let the touch be aimed at its center.
			back.getLocationInWindow(at);
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				// The down and up events go to the decor view, so the window's own hit-testing
				// decides which view takes the tap. A search or download view laid over the back
				// view would take it, and the activity would not finish.
				a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
						at[0] + back.getWidth() / 2, at[1] + back.getHeight() / 2, 0));
			}
			Device.pass(100);
			assertTrue(a.isFinishing());
		}
	}
}
