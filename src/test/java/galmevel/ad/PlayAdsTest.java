package galmevel.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import galmevel.MediaPlay.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayAdsTest {

	@Test
	public void imageAndFloatingAdsShowDuringPlaybackAndTheirPopupsCloseWithBack() throws Exception {
		VideoActivity a = Player.open().get();
		LoadingView loading = Player.find(a, LoadingView.class).get(0);
		Player.waitFor("playback", 15000, () -> !loading.isShown());

		AdImageView image = Player.find(a, AdImageView.class).get(0);
		ImageView picture = (ImageView) image.getChildAt(0);
		Player.waitFor("the image ad", 5000, () -> image.isShown() && picture.getDrawable() != null);
		picture.performClick();
		WebView page = Player.find(a, WebView.class).get(0);
		assertEquals(Player.BASE + "/sdk/files/image.html?channelId=7", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		back(a);
		assertFalse(page.isShown());

		FloatingHtmlView floating = Player.find(a, FloatingHtmlView.class).get(0);
		Player.waitFor("the floating ad", 15000, () -> floating.isShown() && floating.getBackground() != null);
		floating.performClick();
		assertEquals(Player.BASE + "/sdk/files/floating.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		back(a);
		assertFalse(page.isShown());
	}

	private static void back(VideoActivity a) {
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}
}
