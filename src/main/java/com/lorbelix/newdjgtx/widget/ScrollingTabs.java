/*
 * Tab strip for a ViewPager: one TextView per adapter page, titled by getPageTitle, in a
 * horizontal LinearLayout that scrolls. It registers itself as the pager's page-change listener
 * and passes each callback on to the listener from setOnPageChangeListener. setViewPager must come
 * before setCurrentItem or notifyDataSetChanged, which read mViewPager without a null check, and
 * notifyDataSetChanged must run again when the adapter's pages change.
 */
package com.lorbelix.newdjgtx.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbelix.newdjgtx.activity.R;

/**
 * 可横向滚动的页签：每页一个标题（取自适配器的getPageTitle），点击页签切换ViewPager，
 * 翻页时当前页签高亮并滚动到可见位置
 */
public class ScrollingTabs extends HorizontalScrollView implements PageIndicator {

	private LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public ScrollingTabs(Context context) {
		this(context, null);
	}

	public ScrollingTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// The same pager again returns early, so it is not given this listener twice.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			// Detaches from the old pager so its page changes stop moving this strip's highlight.
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// selectTab is called directly so the highlight updates even when the pager is already on
		// item and fires no selection.
		mViewPager.setCurrentItem(item);
		selectTab(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		// With no adapter the strip is left empty.
		int count = adapter == null ? 0 : adapter.getCount();
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			// Copied to a final local so each click listener selects its own page.
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(pad, 0, pad, 0);
			tab.setText(adapter.getPageTitle(i));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		selectTab(mViewPager.getCurrentItem());
	}

	private void selectTab(int item) {
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			tab.setSelected(i == item);
			// Every tab is recolored, so one tab is highlighted when item is in range and none
			// when it is not.
			tab.setTextColor(getResources().getColor(i == item ? R.color.video_title_select_color
					: R.color.video_title_color));
		}
		final View tab = mTabLayout.getChildAt(item);
		if (tab != null) {
			// Posted so the scroll runs after layout; right after notifyDataSetChanged the new
			// tabs have no position or width yet.
			post(new Runnable() {
				@Override
				public void run() {
					// Puts the tab's center at the strip's center, e.g. left 500, tab width 100
					// and strip width 400 give 350; HorizontalScrollView clamps targets past
					// either end.
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			});
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
