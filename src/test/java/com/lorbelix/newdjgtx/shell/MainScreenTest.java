/*
 * Robolectric tests of MainActivity's title bar, bottom tabs, side menu, back-key quit and
 * Presenter navigation. The RealTabHost shadows are installed for TabHost and its tab specs.
 * Before each test, setUp mounts storage through Host.init, builds a fresh MainActivity and calls
 * Host.pass(300). Launches are checked by the component of the intent that Host.started(0)
 * returns.
 */
package com.lorbelix.newdjgtx.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.RealTabHost;
import com.lorbelix.newdjgtx.activity.AlbumActivity;
import com.lorbelix.newdjgtx.activity.FunctionActivity;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.SearchActivity;
import com.lorbelix.newdjgtx.presenter.Presenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class MainScreenTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.init();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.pass(300);
	}

	private String title() {
		return ((TextView) main.findViewById(R.id.titleText)).getText().toString();
	}

	@Test
	public void tabsSwapFragmentsAndTitle() throws Exception {
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		String[] tags = { "live", "guess", "pic", "home" };
		String[] titles = { "直播室", "竞猜间", "红人馆", "点播厅" };
		for (int i = 0; i < tags.length; i++) {
			// Tab index (i + 1) % 4 gives 1, 2, 3 and 0, so the tabs are clicked as live, guess,
			// pic and home. Every click changes the tab, and the last one returns to home, tab 0.
			tabs.getTabWidget().getChildTabViewAt((i + 1) % 4).performClick();
			Host.pass(300);
			assertEquals(titles[i], title());
			for (String tag : tags) {
				Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
				// Only the fragment of the selected tag may be visible, and the others must be
				// absent or hidden; the tag serves as the failure message.
				assertEquals(tag, tag.equals(tags[i]), f != null && f.isVisible());
			}
		}
	}

	@Test
	public void menuButtonTogglesSideMenuAndOpensItsEntries() throws Exception {
		// The side menu starts hidden, and the menu button shows it with its settings entry. That
		// entry starts FunctionActivity, and a second tap on the button hides the menu again.
		assertFalse(main.findViewById(R.id.left_content_id).isShown());
		main.findViewById(R.id.title_menu).performClick();
		Host.pass(200);
		assertTrue(main.findViewById(R.id.iv_setting).isShown());
		main.findViewById(R.id.iv_setting).performClick();
		assertEquals(FunctionActivity.class.getName(), Host.started(0).getComponent().getClassName());
		main.findViewById(R.id.title_menu).performClick();
		assertFalse(main.findViewById(R.id.left_content_id).isShown());
	}

	@Test
	public void searchButtonOpensSearch() throws Exception {
		main.findViewById(R.id.titleSearch).performClick();
		assertEquals(SearchActivity.class.getName(), Host.started(0).getComponent().getClassName());
	}

	@Test
	public void backTwiceWithinTwoSecondsQuits() throws Exception {
		// The first full press only shows the toast. The second press sends only ACTION_DOWN, so
		// the quit has to happen on key down.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void presenterNavigationOpensTheAlbumOfAnIdAndNothingForId0() throws Exception {
		// Calls Host.started() until it returns null, so launches from setUp cannot be mistaken
		// for the one SelectAction asks for.
		while (Host.started() != null) {
		}
		// Id "3" must start AlbumActivity with HeroId "3", while id "0" must start nothing.
		Presenter.sharePresenter().SelectAction(main, 0, "3", null);
		Intent album = Host.started(0);
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals("3", album.getStringExtra("HeroId"));
		Presenter.sharePresenter().SelectAction(main, 0, "0", null);
		assertNull(Host.started(0));
	}
}
