/*
 * Robolectric tests of the ads shown during playback. The first test waits for the image,
 * floating, logo and title ads on the default ad set. It clicks each clickable one and checks the
 * URL the shared popup WebView loaded, then closes the popup with Back. The second test serves
 * only a floating ad with frequency 1:600 and a title link. It requires the floating ad, at its
 * cap and after a home-and-back cycle, to leave the controls' play button and the title ad
 * receiving their own taps. The tappable and back helpers do the tapping and closing.
 */
package galmevel.MediaPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lorbelix.newdjgtx.TestServer;

import galmevel.ad.AdImageView;
import galmevel.ad.FloatingHtmlView;
import galmevel.ad.TitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayAdsTest {

	@Test
	public void imageFloatingLogoAndTitleAdsShowDuringPlaybackAndTheirPopupsCloseWithBack() throws Exception {
		Intent intent = Sdk.play(Sdk.host(), "ZXZCVXVM");
		Sdk.media("/files/video/clip.mp4");
		VideoActivity a = Sdk.open(intent).get();
		// nonPlayController is null-checked because it may not exist yet, and its hiding marks
		// playback.
		Sdk.waitFor("playback", 15000, () -> a.nonPlayController != null && !a.nonPlayController.isShown());

		AdImageView image = Sdk.find(a, AdImageView.class).get(0);
		// The image ad's picture is child 0 of the AdImageView, and it is the view clicked below.
		ImageView picture = (ImageView) image.getChildAt(0);
		Sdk.waitFor("the image ad", 5000, () -> image.isShown() && picture.getDrawable() != null);
		picture.performClick();
		WebView page = Sdk.find(a, WebView.class).get(0);
		// The image ad's link must carry channelId=1 as a query parameter, unlike the floating and
		// title links checked later.
		assertEquals(Sdk.BASE + "/sdk/files/image.html?channelId=1", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		back(a);
		assertFalse(page.isShown());

		// The popup WebView found above is reused for every ad.
		FloatingHtmlView floating = Sdk.find(a, FloatingHtmlView.class).get(0);
		Sdk.waitFor("the floating ad", 15000, () -> floating.isShown() && floating.getBackground() != null);
		floating.performClick();
		assertEquals(Sdk.BASE + "/sdk/files/floating.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		back(a);
		assertFalse(page.isShown());

		// The logo is found by scanning every ImageView for a shown bitmap whose source path ends
		// in logo.png. String.valueOf keeps a null path from throwing.
		Sdk.waitFor("the logo ad", 5000, () -> Sdk.find(a, ImageView.class).stream().anyMatch(v -> v.isShown()
				&& v.getDrawable() instanceof BitmapDrawable && String.valueOf(shadowOf(((BitmapDrawable)
						v.getDrawable()).getBitmap()).getCreatedFromPath()).endsWith("logo.png")));
		Sdk.find(a, TitleView.class).get(0).performClick();
		assertEquals(Sdk.BASE + "/sdk/files/title.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		back(a);
		assertFalse(page.isShown());
	}

	@Test
	public void aFloatingAdAtItsCapStaysUsableAndLeavesTheControlsAndTheTitleAdTappable() throws Exception {
		// Serves a floating ad with frequency 1:600 and a title ad link, replacing the default ads
		// file until restore.
		TestServer.serve("sdk/ads.json", "{\"floating\": [{\"channelId\": 0, \"imageUrl\": \"{base}/sdk/files/floating.png\", "
				+ "\"linkUrl\": \"{base}/sdk/files/floating.html\", \"frequency\": \"1:600\"}], "
				+ "\"title\": [{\"linkUrl\": \"{base}/sdk/files/title.html\"}]}");
		try {
			Intent intent = Sdk.play(Sdk.host(), "ZXZCVXVM");
			Sdk.media("/files/video/clip.mp4");
			ActivityController<VideoActivity> c = Sdk.open(intent);
			VideoActivity a = c.get();
			Sdk.playing(a);
			FloatingHtmlView floating = Sdk.find(a, FloatingHtmlView.class).get(0);
			Sdk.waitFor("the floating ad", 15000, () -> floating.isShown());
			// Two more seconds pass before checking that the floating ad covers neither the
			// controls nor the title ad.
			Sdk.pass(2000);
			tappable(a);
			// The floating ad must still receive a tap at its own place and keep its ad item.
			assertSame(floating, Sdk.tapped(floating));
			assertNotNull(floating.getAdItem());

			// Home and back, as Android does it (the window's views hidden on stop, shown after resume): the ad,
			// now over its cap, is dropped and covers nothing.
			c.pause().stop();
			a.getWindow().getDecorView().setVisibility(View.INVISIBLE);
			c.restart().start().resume();
			a.getWindow().getDecorView().setVisibility(View.VISIBLE);
			Sdk.playing(a);
			Sdk.pass(2000);
			// After the return the floating view holds no ad item.
			assertNull(floating.getAdItem());
			tappable(a);
		} finally {
			TestServer.restore();
		}
	}

	/** A tap on the video brings up the controls; their play button and the title ad take their taps. */
	private static void tappable(VideoActivity a) throws InterruptedException {
		// The controls are hidden first, so it is the tap below that must bring them back.
		a.playbackController.hideControls();
		View screen = a.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		// A down and an up at the screen's center, both stamped now, form one tap dispatched
		// through the screen.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			a.dispatchTouchEvent(MotionEvent.obtain(now, now, action, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
		}
		Sdk.pass(200);
		assertTrue(a.playbackController.isControlsShown());
		// The play button is taken as the first child of the seek bar's parent.
		View title = Sdk.find(a, TitleView.class).get(0), play = ((ViewGroup) Sdk.find(a, SeekBar.class).get(0).getParent()).getChildAt(0);
		// Sdk.tapped must return each view itself, so nothing lying over it takes the tap.
		assertSame(title, Sdk.tapped(title));
		assertSame(play, Sdk.tapped(play));
	}

	private static void back(VideoActivity a) {
		// The screen must consume Back to close the popup.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}
}
