/*
 * Exercises the game tab of the main screen: the live show card, the banner pager, the grid of
 * pushed games and the links to the all-games and my-games screens. openGameTab clicks the fifth
 * tab, waits until the grid has three cells, and returns the view of the fragment tagged game. The
 * two text helpers read a TextView's text, or its hint if the text is empty; other test classes
 * use all three helpers. Refresh tests serve a changed gaming.json or games.json from TestServer
 * and restore the fixtures in finally.
 */
package com.lorbelix.newdjgtx.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.AllGameActivity;
import com.lorbelix.newdjgtx.activity.GameInfoActivity;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.MyGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTabTest {
	@Before
	public void setUp() {
		GameHost.init();
	}

	/** The main screen with its fifth tab, "game", selected and loaded from the server; returns the tab's view. */
	static View openGameTab() throws Exception {
		// Each call builds a new MainActivity, so a second call in one test opens a fresh screen
		// that loads again.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(4).performClick();
		assertTrue(GameHost.await(8000, () -> main.findViewById(R.id.gv_gamelist) != null
				&& ((GridView) main.findViewById(R.id.gv_gamelist)).getChildCount() == 3));
		// The tab's content is the fragment added with tag game; its root view holds the grid, the
		// banner and the live card.
		return main.getSupportFragmentManager().findFragmentByTag("game").getView();
	}

	static String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		TextView t = (TextView) root.findViewById(id);
		// Returns the hint when the text is empty, so fields filled with setHint and fields filled
		// with setText are read the same way.
		return t.getText().length() > 0 ? t.getText().toString() : String.valueOf(t.getHint());
	}

	@Test
	public void gameTabShowsLiveCardBannerAndPushedGamesAndOpensThem() throws Exception {
		View tab = openGameTab();
		assertEquals("游戏中心", text((android.app.Activity) tab.getContext(), R.id.titleText));
		assertTrue(text(tab, R.id.tv_gamingName).length() > 0);
		// The date line must end with a start time and an end time in hh:mm:ss form, joined by two
		// dashes.
		assertTrue(text(tab, R.id.tv_date).matches(".* \\d\\d:\\d\\d:\\d\\d--\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.vi_dot1).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.vi_dot2).getVisibility());
		GridView grid = (GridView) tab.findViewById(R.id.gv_gamelist);
		assertEquals("刀塔传奇", text(grid.getChildAt(1), R.id.tv_pgamename));
		assertEquals("大小： 0.3K", text(grid.getChildAt(1), R.id.tv_psize));

		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent detail = GameHost.started();
		assertEquals(GameInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getStringExtra("id"));

		ViewPager banner = (ViewPager) tab.findViewById(R.id.pager1);
		Set<String> ids = new HashSet<String>();
		// Clicks the picture in each banner page the pager holds as a child and collects the id
		// from each started detail intent; the collected ids must be exactly 1 and 2.
		for (int i = 0; i < banner.getChildCount(); i++) {
			((ViewGroup) banner.getChildAt(i)).findViewById(R.id.imageView).performClick();
			ids.add(GameHost.started().getStringExtra("id"));
		}
		assertEquals(Set.of("1", "2"), ids);

		tab.findViewById(R.id.rl_column3).performClick();
		assertEquals(AllGameActivity.class.getName(), GameHost.started().getComponent().getClassName());
	}

	@Test
	public void refreshReplacesTheCachedLiveCardAndBannerWithOneTimer() throws Exception {
		openGameTab();
		TestServer.serve("gaming.json", "{\"shows\":[{\"weekday\":1,\"start_time\":\"20:00:00\",\"end_time\":\"22:00:00\","
				+ "\"name_game\":\"新赛程\",\"name_emcee1\":\"甲\",\"name_emcee2\":\"乙\",\"img_emcee1\":\"\","
				+ "\"img_emcee2\":\"\",\"content\":\"新内容\"}]}");
		String more = "";
		// Builds four more focus entries with ids 3 to 6, each followed by a comma, and inserts
		// them at the front of the focus array. The banner then has six pictures.
		for (int i = 3; i <= 6; i++) {
			more += "{\"id_game\":\"" + i + "\",\"title\":\"\",\"img\":\"\"},";
		}
		TestServer.serve("games.json", TestServer.read("games.json").replace("\"focus\": [", "\"focus\": [" + more));
		try {
			View tab = openGameTab();
			assertTrue(GameHost.await(5000, () -> "新赛程".equals(text(tab, R.id.tv_gamingName))));
			// the banner, six pictures now, stops on another tab: no timer is left running
			ViewPager banner = (ViewPager) tab.findViewById(R.id.pager1);
			TabHost tabs = (TabHost) ((android.app.Activity) tab.getContext()).findViewById(android.R.id.tabhost);
			// Switches to the first tab, notes the banner page and waits 6 real seconds. The page
			// must not move while the game tab is hidden.
			tabs.setCurrentTab(0);
			int at = banner.getCurrentItem();
			GameHost.await(6000, () -> false);
			assertEquals(at, banner.getCurrentItem());
			tabs.setCurrentTab(4);
			// Back on the game tab, jumps to page 5 without animation and runs what is due on the
			// looper. The page must still be 5, so no leftover timer moves it at once.
			banner.setCurrentItem(5, false);
			GameHost.await(0, () -> false);
			assertEquals(5, banner.getCurrentItem());
		} finally {
			TestServer.restore();
		}
	}

	@Test
	public void aGameCentreWithoutBannerPicturesOpens() throws Exception {
		// The regex empties the focus array whatever it held, so the tab loads with no banner
		// pictures. Setting page 1 must then work and stay at 1.
		TestServer.serve("games.json", TestServer.read("games.json").replaceAll("\"focus\": \\[[^\\]]*\\]", "\"focus\": []"));
		try {
			ViewPager banner = (ViewPager) openGameTab().findViewById(R.id.pager1);
			banner.setCurrentItem(1, false);
			GameHost.await(0, () -> false);
			assertEquals(1, banner.getCurrentItem());
		} finally {
			TestServer.restore();
		}
	}

	@Test
	public void sideMenuOpensMyGames() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.title_menu).performClick();
		// Gives the side menu 300 ms to open before the my-games entry is clicked.
		GameHost.await(300, () -> false);
		main.findViewById(R.id.iv_mygame).performClick();
		assertEquals(MyGameActivity.class.getName(), GameHost.started().getComponent().getClassName());
	}
}
