package galmevel.MediaPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import galmevel.ad.AdImageView;
import galmevel.ad.FloatingHtmlView;
import galmevel.ad.TitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayAdsTest {

	@Test
	public void imageFloatingLogoAndTitleAdsShowDuringPlaybackAndTheirPopupsCloseWithBack() throws Exception {
		Intent intent = Sdk.play(Sdk.host(), "ZXZCVXVM");
		Sdk.media("/files/video/clip.mp4");
		VideoActivity a = Sdk.open(intent).get();
		Sdk.waitFor("playback", 15000, () -> a.nonPlayController != null && !a.nonPlayController.isShown());

		AdImageView image = Sdk.find(a, AdImageView.class).get(0);
		ImageView picture = (ImageView) image.getChildAt(0);
		Sdk.waitFor("the image ad", 5000, () -> image.isShown() && picture.getDrawable() != null);
		picture.performClick();
		WebView page = Sdk.find(a, WebView.class).get(0);
		assertEquals(Sdk.BASE + "/sdk/files/image.html?channelId=1", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		back(a);
		assertFalse(page.isShown());

		FloatingHtmlView floating = Sdk.find(a, FloatingHtmlView.class).get(0);
		Sdk.waitFor("the floating ad", 15000, () -> floating.isShown() && floating.getBackground() != null);
		floating.performClick();
		assertEquals(Sdk.BASE + "/sdk/files/floating.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		back(a);
		assertFalse(page.isShown());

		Sdk.waitFor("the logo ad", 5000, () -> Sdk.find(a, ImageView.class).stream().anyMatch(v -> v.isShown()
				&& v.getDrawable() instanceof BitmapDrawable && String.valueOf(shadowOf(((BitmapDrawable)
						v.getDrawable()).getBitmap()).getCreatedFromPath()).endsWith("logo.png")));
		Sdk.find(a, TitleView.class).get(0).performClick();
		assertEquals(Sdk.BASE + "/sdk/files/title.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		back(a);
		assertFalse(page.isShown());
	}

	private static void back(VideoActivity a) {
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}
}
