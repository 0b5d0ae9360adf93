package com.lorbelix.newdjgtx.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.activity.AllGameActivity;
import com.lorbelix.newdjgtx.activity.GameInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		assertTrue(GameHost.await(8000, () -> list.getChildCount() == 3));
		assertEquals(View.GONE, all.findViewById(R.id.ll_jiazai).getVisibility());
		View row = list.getChildAt(2);
		assertEquals("星际指挥官", GameTabTest.text(row, R.id.tv_gamename));
		assertEquals("类型： 即时战略", GameTabTest.text(row, R.id.tv_type));
		assertEquals(View.VISIBLE, row.findViewById(R.id.bt_load1).getVisibility());

		list.performItemClick(row, 2, 0);
		Intent detail = GameHost.started();
		assertEquals(GameInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("3", detail.getStringExtra("id"));
	}
}
