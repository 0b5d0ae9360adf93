/*
 * Drives the all-games list screen against the test server's list of three games. Each test starts
 * from GameHost.init, builds the activity and pumps the main looper with GameHost.await until the
 * list shows three rows, because loading finishes asynchronously. The tests cover row text and
 * clicks that open the detail screen. They also check that a broken refresh keeps the earlier
 * list, that recycled rows show the right button for installed games, and that progress from a
 * download shared through ResConstant keeps updating.
 */
package com.lorbelix.newdjgtx.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.AllGameActivity;
import com.lorbelix.newdjgtx.activity.GameInfoActivity;
import com.lorbelix.newdjgtx.bean.DownLoadGameBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AllGamesTest {
	@Before
	public void setUp() {
		GameHost.init();
	}

	@Test
	public void allGamesListsEveryGameAndOpensItsDetail() throws Exception {
		AllGameActivity all = Robolectric.buildActivity(AllGameActivity.class).setup().get();
		ListView list = (ListView) all.findViewById(R.id.lv_hotgame);
		// Waits up to 8 seconds of real time. getChildCount counts laid-out rows, so 3 means all
		// three games were bound.
		assertTrue(GameHost.await(8000, () -> list.getChildCount() == 3));
		assertEquals(View.GONE, all.findViewById(R.id.ll_jiazai).getVisibility());
		View row = list.getChildAt(2);
		assertEquals("星际指挥官", GameTabTest.text(row, R.id.tv_gamename));
		assertEquals("类型： 即时战略", GameTabTest.text(row, R.id.tv_type));
		assertEquals(View.VISIBLE, row.findViewById(R.id.bt_load1).getVisibility());

		// Position 2 is the third game. The started intent carries that game's id and package name
		// as extras for the detail screen.
		list.performItemClick(row, 2, 0);
		Intent detail = GameHost.started();
		assertEquals(GameInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("3", detail.getStringExtra("id"));
		assertEquals("com.stub.game.sc", detail.getStringExtra("ename"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("com.stub.game.lol", GameHost.started().getStringExtra("ename"));
	}

	@Test
	public void aFailedRefreshKeepsTheCachedList() throws Exception {
		ListView first = (ListView) Robolectric.buildActivity(AllGameActivity.class).setup().get()
				.findViewById(R.id.lv_hotgame);
		assertTrue(GameHost.await(8000, () -> first.getChildCount() == 3));
		// Serves a truncated JSON body as the game list, so the second activity's refresh cannot
		// parse it. The first activity already loaded the list once, so there is earlier data to
		// keep.
		TestServer.serve("games.json", "{");
		try {
			ListView list = (ListView) Robolectric.buildActivity(AllGameActivity.class).setup().get()
					.findViewById(R.id.lv_hotgame);
			assertTrue(GameHost.await(8000, () -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast())));
			// A condition that never holds turns await into a plain 300 ms pump, giving any late
			// update that would empty the list time to run before the count is checked.
			GameHost.await(300, () -> false);
			assertEquals(3, list.getChildCount());
		} finally {
			TestServer.restore();
		}
	}

	@Test
	public void aRowReusedForAnotherGameShowsThatGamesButton() throws Exception {
		// With the first game's package installed before the screen loads, row 0 shows bt_load2
		// rather than the install button.
		GameHost.install("com.stub.game.lol");
		AllGameActivity all = Robolectric.buildActivity(AllGameActivity.class).setup().get();
		ListView list = (ListView) all.findViewById(R.id.lv_hotgame);
		assertTrue(GameHost.await(8000, () -> list.getChildCount() == 3));
		View row = list.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.bt_load2).getVisibility());
		// Rebinds row 0's view to position 1, as ListView recycling does. The adapter must reset
		// both buttons for the uninstalled game and not keep row 0's installed state.
		row = list.getAdapter().getView(1, row, list);
		assertEquals(View.GONE, row.findViewById(R.id.bt_load2).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.bt_load1).getVisibility());
	}

	@Test
	public void aQueuedDownloadsProgressKeepsUpdatingAfterATouch() throws Exception {
		// Puts a download already at 10% into ResConstant's shared URL list and task map, as if
		// another screen had started it.
		DownLoadGameBean dota = GameHost.downloading(GameHost.BASE + "/files/apk/game2.apk", "刀塔传奇");
		AllGameActivity all = Robolectric.buildActivity(AllGameActivity.class).setup().get();
		ListView list = (ListView) all.findViewById(R.id.lv_hotgame);
		assertTrue(GameHost.await(8000, () -> list.getChildCount() == 3));
		TextView progress = (TextView) list.getChildAt(1).findViewById(R.id.tv_progress);
		assertEquals("10%", String.valueOf(progress.getHint()));
		// Sends a down and up touch to the activity. The progress set to 20% afterwards must still
		// reach the row within 10 seconds, so the touch does not stop the updates.
		all.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		all.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		dota.setNumString("20%");
		assertTrue(GameHost.await(10000, () -> "20%".equals(String.valueOf(progress.getHint()))));
	}
}
