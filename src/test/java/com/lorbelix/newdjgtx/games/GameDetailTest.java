/*
 * Checks the game detail screen opened by id: its text fields, screenshot strip, broadcast,
 * recommended games and the picture viewer. openDetail builds the activity with an id extra and
 * waits until the name field shows the expected name, so later assertions run on loaded data;
 * other test classes reuse it. Clicking the second screenshot must start the viewer with all three
 * image URLs, opened at index 1. Clicking a recommended game must reload the same activity with
 * that game.
 */
package com.lorbelix.newdjgtx.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.activity.GameInfoActivity;
import com.lorbelix.newdjgtx.activity.GamePicDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameDetailTest {
	@Before
	public void setUp() {
		GameHost.init();
	}

	static GameInfoActivity openDetail(String id, String name) throws Exception {
		Intent intent = new Intent(GameHost.app(), GameInfoActivity.class).putExtra("id", id);
		GameInfoActivity info = Robolectric.buildActivity(GameInfoActivity.class, intent).setup().get();
		// GameTabTest.text falls back to the hint when the text is empty, so this wait works
		// whichever of the two the screen fills in.
		assertTrue(GameHost.await(8000, () -> name.equals(GameTabTest.text(info, R.id.tv_gamename))));
		return info;
	}

	@Test
	public void detailShowsInfoScreenshotsBroadcastAndRecommendedGames() throws Exception {
		GameInfoActivity info = openDetail("2", "刀塔传奇");
		assertEquals("开发： 电竞工作室", GameTabTest.text(info, R.id.tv_author));
		assertEquals("类型： 策略", GameTabTest.text(info, R.id.tv_type));
		assertEquals("广播： 刀塔传奇 开服公告", GameTabTest.text(info, R.id.tv_broadcast_title));
		assertEquals("新版本已上线。", GameTabTest.text(info, R.id.tv_broadcast_content).trim());
		assertEquals("游戏介绍： 刀塔传奇：游戏介绍。", GameTabTest.text(info, R.id.tv_game_intro).trim());

		ViewGroup shots = (ViewGroup) info.findViewById(R.id.ll_setimg);
		assertEquals(3, shots.getChildCount());
		// Index 1 is the second screenshot; the viewer built below must open on that same index.
		shots.getChildAt(1).performClick();
		Intent pics = GameHost.started();
		assertEquals(GamePicDetailActivity.class.getName(), pics.getComponent().getClassName());
		assertArrayEquals(new String[] { GameHost.BASE + "/files/img/blue.png", GameHost.BASE + "/files/img/orange.png",
				GameHost.BASE + "/files/img/green.png" }, pics.getStringArrayExtra("url"));
		GamePicDetailActivity detail = Robolectric.buildActivity(GamePicDetailActivity.class, pics).setup().get();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.zoomflipper_image);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		ViewGroup recommended = (ViewGroup) info.findViewById(R.id.ll_pgamelist);
		assertEquals(2, recommended.getChildCount());
		recommended.getChildAt(1).performClick();
		assertTrue(GameHost.await(8000, () -> "星际指挥官".equals(GameTabTest.text(info, R.id.tv_gamename))));
		// The strip still holds three children after switching games, not six, so the reload
		// replaces the earlier screenshots instead of appending to them.
		assertEquals(3, shots.getChildCount());
	}
}
