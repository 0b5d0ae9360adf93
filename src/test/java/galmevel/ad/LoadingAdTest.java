package galmevel.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.os.SystemClock;
import android.webkit.WebView;

import galmevel.MediaPlay.GalmevelEnvironment;
import galmevel.MediaPlay.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoadingAdTest {

	@Test
	public void loadingAdShowsForItsDurationThenPlaybackAndOpensPopup() throws Exception {
		ActivityController<VideoActivity> c = Player.open();
		VideoActivity a = c.get();
		LoadingView loading = Player.find(a, LoadingView.class).get(0);
		Player.waitFor("the loading ad", 10000, () -> loading.imageView != null && loading.imageView.getDrawable() != null);
		long shownAt = SystemClock.uptimeMillis();
		assertTrue(loading.isShown());
		assertEquals(Player.BASE + "/sdk/files/loading.html", ((unnamed.AdBannerItem) loading.getAdItem()).linkUrl);

		// A click opens the ad's link in the popup; Back closes it.
		loading.container.performClick();
		WebView page = Player.find(a, WebView.class).get(0);
		assertEquals(Player.BASE + "/sdk/files/loading.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(page.isShown());

		// After its 3 s the ad ends the loading phase and the clip plays.
		Player.waitFor("the end of the loading phase", 8000, () -> !loading.isShown());
		assertTrue(SystemClock.uptimeMillis() - shownAt >= 3000);
		assertTrue(GalmevelEnvironment.getPlayStatus().playing);
	}
}
