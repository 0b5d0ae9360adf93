/*
 * Builds the banner widget and the star widget inside a bare Activity and checks what they show.
 * The banner test feeds picture lists of 0, 7 and 3 entries, moves the pager to pages just past
 * MIDCOUNT and reads the title view, then watches for the one new scheduled-executor thread the
 * banner starts and checks that it ends once the screen is destroyed. The star test checks that
 * lowering the rating greys the stars above it.
 */
package com.lorbelix.newdjgtx.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.lorbelix.newdjgtx.TestHost;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.bean.RecommendBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Widgets that no screen shows yet: the picture banner and the star rating. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends TestHost {

	/**
	 * Builds n beans titled 第i张 with id i, all pointing at the same served image; n = 0 gives an
	 * empty list.
	 */
	private static List<RecommendBean> pictures(int n) {
		List<RecommendBean> beans = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			beans.add(new RecommendBean("第" + i + "张", "" + i, BASE + "/files/img/blue.png", "", "0"));
		}
		return beans;
	}

	@Test
	public void bannerTakesAnyNumberOfPicturesAndStopsWithItsScreen() throws Exception {
		// Snapshot of the threads alive before the widget exists, so that later only threads it
		// starts are counted.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		ViewPagerWidget banner = new ViewPagerWidget(screen.get(), null);
		screen.get().setContentView(banner);
		TextView title = (TextView) banner.findViewById(R.id.tv_title);
		// An empty list followed by setAdapter and a page change must not fail, since page numbers
		// are taken relative to the picture count.
		banner.addItem(pictures(0));
		banner.setAdapter();
		banner.getPager().setCurrentItem(ViewPagerWidget.MIDCOUNT + 1, false);
		// Adding seven pictures after the adapter is set must update the title, here to the first
		// picture's.
		banner.addItem(pictures(7));
		assertEquals("第1张", title.getText().toString());
		// with three pictures, page 1504 shows the fifth view, which shows the second picture
		banner.addItem(pictures(3));
		banner.setAdapter();
		banner.getPager().setCurrentItem(ViewPagerWidget.MIDCOUNT + 4, false);
		assertEquals("第2张", title.getText().toString());

		// A new thread shows its timer's frames only once it runs.
		Set<Thread> timer = new HashSet<>();
		assertTrue(until(3000, () -> {
			timer.addAll(Thread.getAllStackTraces().keySet());
			// Drops threads that existed before and threads with no ScheduledThreadPoolExecutor
			// frame; exactly one must remain.
			timer.removeIf(t -> before.contains(t) || !Arrays.toString(t.getStackTrace()).contains("ScheduledThreadPoolExecutor"));
			return timer.size() == 1;
		}));
		screen.pause().stop().destroy();
		// Destroying the screen must end every timer thread found above, within 3 seconds.
		assertTrue(until(3000, () -> timer.stream().noneMatch(Thread::isAlive)));
	}

	@Test
	public void aSmallerRatingGreysTheOtherStars() {
		StarWidget stars = new StarWidget(Robolectric.buildActivity(Activity.class).setup().get(), null);
		// Setting 4 stars first means stars 3 and 4 were lit, so the count of 2 shows lowering the
		// rating resets them; a star counts as lit when its background is not a ColorDrawable.
		stars.setStars(4);
		stars.setStars(2);
		int lit = 0;
		for (int id : new int[] { R.id.av_dot0, R.id.av_dot1, R.id.av_dot2, R.id.av_dot3, R.id.av_dot4 }) {
			lit += stars.findViewById(id).getBackground() instanceof ColorDrawable ? 0 : 1;
		}
		assertEquals(2, lit);
	}
}
