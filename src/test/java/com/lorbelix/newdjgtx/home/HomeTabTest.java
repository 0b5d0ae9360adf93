/*
 * Exercises the home tab of MainActivity: its video columns, their grids of video cells, column
 * headers that open albums, and the carousel banner with its caption and timer. The first test
 * follows each tap to the intent it starts. The second restarts the screen three times over
 * different focus.json bodies: empty, six items, then unparsable. It checks that a cached home
 * shows first, that the carousel stops off its tab, and that a failed refresh keeps the cached
 * items. shownPage finds the pager page in view, and home() waits for columns before tests use the
 * screen.
 */
package com.lorbelix.newdjgtx.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.AlbumActivity;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;
import com.lorbelix.newdjgtx.widget.GridViewPagerWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

	@Before
	public void setUp() {
		Device.init();
	}

	/** The page the pager shows. */
	private static View shownPage(ViewPager pager) {
		// A ViewPager keeps neighbouring pages as children; the one in view is the child whose
		// left edge equals the pager's scroll offset, and null is returned when none lines up,
		// which callers wait out.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void columnsAndCarouselOpenVideosAndAlbums() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Android selects the first tab when it is added; Robolectric's TabHost does not, so select it as Android does
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		// Three columns are expected, the first two named "英雄联盟" and "DOTA2".
		Device.waitFor("the columns", 30000, () -> main.findViewById(R.id.ll_videocolumn) != null
				&& ((LinearLayout) main.findViewById(R.id.ll_videocolumn)).getChildCount() == 3);
		LinearLayout columns = (LinearLayout) main.findViewById(R.id.ll_videocolumn);
		assertEquals("英雄联盟", ((TextView) columns.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		assertEquals("DOTA2", ((TextView) columns.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());

		// a cell of the first column's grid opens its video
		ViewPager grids = (ViewPager) columns.getChildAt(0).findViewById(R.id.vp);
		Device.waitFor("the grid page", 30000, () -> shownPage(grids) != null);
		// The page's GridView reuses the id R.id.vp of the pager that holds it.
		GridView grid = (GridView) shownPage(grids).findViewById(R.id.vp);
		Device.waitFor("the grid cells", 30000, () -> grid.getChildCount() == 4);
		// Cell 1 is the column's second video, id 2, served as clip3.mp4.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent video = Device.started();
		assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("2", video.getStringExtra("id"));
		assertEquals("英雄联盟 新英雄试玩", video.getStringExtra("name"));
		assertEquals(Device.BASE + "/files/video/clip3.mp4", video.getStringExtra("url"));

		// the column header opens the column's album from its own screen, though another screen built a column since
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		// A column widget built for another activity; the header tap below must still use its own
		// main screen, so other gets no push_forward_in transition.
		new GridViewPagerWidget(other, ResConstant.listColumn.values().iterator().next(), 0);
		columns.getChildAt(1).findViewById(R.id.rl_column1).performClick();
		assertNotEquals(R.anim.push_forward_in, shadowOf(other).getPendingTransitionEnterAnimationResourceId());
		Intent column = Device.started();
		assertEquals(AlbumActivity.class.getName(), column.getComponent().getClassName());
		// Column 1 opens album 2 under its own name.
		assertEquals("2", column.getStringExtra("id"));
		assertEquals("DOTA2", column.getStringExtra("name"));

		// the third carousel item is an album (type 1); its caption follows the page
		ViewPager carousel = (ViewPager) main.findViewById(R.id.pager);
		// a finger on the banner stops its timer
		carousel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Idling runs the main looper's pending tasks, so the caption catches up with the page.
		shadowOf(Looper.getMainLooper()).idle();
		carousel.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("英雄联盟 总决赛专辑", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
		Device.waitFor("the carousel page", 30000, () -> shownPage(carousel) != null);
		((ViewGroup) shownPage(carousel)).findViewById(R.id.imageView).performClick();
		Intent album = Device.started();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		// The third carousel item, index 2, is album 101 with type "1".
		assertEquals("101", album.getStringExtra("id"));
		assertEquals("1", album.getStringExtra("type"));
	}

	/** The main screen on the home tab, once its columns are shown. */
	private static ActivityController<MainActivity> home() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		((TabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTab(0);
		// Any column count above zero will do, cached or fresh.
		Device.waitFor("the columns", 30000, () -> c.get().findViewById(R.id.ll_videocolumn) != null
				&& ((LinearLayout) c.get().findViewById(R.id.ll_videocolumn)).getChildCount() > 0);
		return c;
	}

	@Test
	public void anEmptyThenFreshThenFailedCarouselOverTheCachedHome() throws Exception {
		// An empty carousel first; setting page 1 on it below must not fail.
		TestServer.serve("focus.json", "[]");
		try {
			ActivityController<MainActivity> first = home();
			((ViewPager) first.get().findViewById(R.id.pager)).setCurrentItem(1, false);
			shadowOf(Looper.getMainLooper()).idle();
			first.pause().stop().destroy();

			// six carousel items now: the next start shows the cached home, then the fresh one
			StringBuilder six = new StringBuilder("[");
			for (int i = 1; i <= 6; i++) {
				// Item i has title "图i", id_data i and type "0", e.g.
				// {"title":"图1","id_data":"1","image":"","video":"","type":"0"}.
				six.append(i > 1 ? "," : "").append("{\"title\":\"图").append(i).append("\",\"id_data\":\"").append(i)
						.append("\",\"image\":\"\",\"video\":\"\",\"type\":\"0\"}");
			}
			TestServer.serve("focus.json", six.append("]").toString());
			ActivityController<MainActivity> second = home();
			MainActivity main = second.get();
			TextView title = (TextView) main.findViewById(R.id.tv_title);
			// The fresh first item's caption must appear.
			Device.waitFor("the fresh carousel", 30000, () -> "图1".equals(title.getText().toString()));
			assertEquals(3, ((LinearLayout) main.findViewById(R.id.ll_videocolumn)).getChildCount());

			// on another tab the carousel stops: no timer is left running
			ViewPager carousel = (ViewPager) main.findViewById(R.id.pager);
			TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
			tabs.setCurrentTab(1);
			// On tab 1 the current item must stay the same over 6 s of passing time.
			int at = carousel.getCurrentItem();
			Device.pass(6000);
			assertEquals(at, carousel.getCurrentItem());
			tabs.setCurrentTab(0);
			// Index 5 is the sixth item, "图6".
			carousel.setCurrentItem(5, false);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("图6", title.getText().toString());
			second.pause().stop().destroy();

			// a fresh carousel that can't be had leaves the cached one
			TestServer.serve("focus.json", "x");
			ActivityController<MainActivity> last = home();
			MainActivity third = last.get();
			Device.waitFor("the failed refresh", 30000, () -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
			((ViewPager) third.findViewById(R.id.pager)).setCurrentItem(1, false);
			shadowOf(Looper.getMainLooper()).idle();
			// Page 1 still shows the second of the six cached items.
			assertEquals("图2", ((TextView) third.findViewById(R.id.tv_title)).getText().toString());
			last.pause().stop().destroy();
		} finally {
			// focus.json is reset even when an assertion fails.
			TestServer.restore();
		}
	}
}
