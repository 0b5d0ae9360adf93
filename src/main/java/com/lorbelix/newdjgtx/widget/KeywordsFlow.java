/*
 * Builds a cloud of clickable keyword TextViews inside a FrameLayout. feedKeyword queues at most
 * MAX words, go2Show turns the queue into views that replace the old ones and then empties it, and
 * onLayout replaces FrameLayout's stacking with its own centered rows. The listener from
 * setOnItemClickListener is attached at go2Show time, so it must be set first; a later change does
 * not reach views already shown.
 */
package com.lorbelix.newdjgtx.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 热门关键字云：feedKeyword()放入关键字，go2Show()把它们排成大小不一、颜色不一的可点击文字，
 * 点击时把被点的TextView交给setOnItemClickListener()设置的监听器
 */
public class KeywordsFlow extends FrameLayout {
	public static final int ANIMATION_IN = 1;
	public static final int ANIMATION_OUT = 2;
	public static final int MAX = 10;
	private static final int[] COLORS = { 0xFFE53935, 0xFF1E88E5, 0xFF43A047,
			0xFFFB8C00, 0xFF8E24AA, 0xFF00897B };
	private static final int[] SIZES = { 22, 16, 19, 14, 18, 15 };
	private final List<String> keywords = new ArrayList<String>();
	private OnClickListener itemClickListener;
	private long duration = 800;

	public KeywordsFlow(Context context) {
		super(context);
	}

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnClickListener listener) {
		itemClickListener = listener;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean feedKeyword(String keyword) {
		// Null keywords and any beyond MAX are refused with false; duplicates are accepted.
		if (keywords.size() < MAX && keyword != null) {
			return keywords.add(keyword);
		}
		return false;
	}

	/**
	 * 显示已放入的关键字，替换上一次显示的
	 */
	public boolean go2Show(int animType) {
		if (keywords.isEmpty()) {
			return false;
		}
		removeAllViews();
		for (int i = 0; i < keywords.size(); i++) {
			TextView tv = new TextView(getContext());
			tv.setText(keywords.get(i));
			// Size and color cycle by position, e.g. the seventh keyword (i = 6) uses SIZES[0],
			// 22sp, and COLORS[0].
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, SIZES[i % SIZES.length]);
			tv.setTextColor(COLORS[i % COLORS.length]);
			tv.setGravity(Gravity.CENTER);
			int pad = dp(6);
			tv.setPadding(pad, pad, pad, pad);
			tv.setOnClickListener(itemClickListener);
			addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// Only ANIMATION_IN animates: each view fades in while shrinking from twice its size
			// around its center; ANIMATION_OUT and any other value show the views without
			// animation.
			if (animType == ANIMATION_IN) {
				AnimationSet set = new AnimationSet(true);
				set.addAnimation(new AlphaAnimation(0f, 1f));
				set.addAnimation(new ScaleAnimation(2f, 1f, 2f, 1f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
				set.setDuration(duration);
				tv.startAnimation(set);
			}
		}
		// The queue is emptied after showing, so the next go2Show needs fresh feedKeyword calls or
		// it returns false and keeps the current views.
		keywords.clear();
		return true;
	}

	private int dp(int v) {
		// Rounds to the nearest pixel, e.g. 6dp at density 1.5 gives 9 + 0.5, truncated to 9.
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 关键字按行排列，每行居中，各行在高度上均匀分布
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		List<List<View>> rows = new ArrayList<List<View>>();
		List<View> row = new ArrayList<View>();
		int rowWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			// A view starts a new row when it would overflow the width; the first view of a row is
			// always placed, even when wider than the layout.
			if (!row.isEmpty() && rowWidth + w > width) {
				rows.add(row);
				row = new ArrayList<View>();
				rowWidth = 0;
			}
			row.add(child);
			rowWidth += w;
		}
		if (!row.isEmpty()) {
			rows.add(row);
		}
		int height = bottom - top;
		// The height is split equally among rows and each view is centered vertically in its row's
		// slot, e.g. height 300 with 3 rows gives slots of 100.
		int slot = rows.isEmpty() ? 0 : height / rows.size();
		for (int r = 0; r < rows.size(); r++) {
			List<View> views = rows.get(r);
			int total = 0;
			for (View v : views) {
				total += v.getMeasuredWidth();
			}
			// Centers the row horizontally; a row wider than the layout starts at 0 instead of a
			// negative x.
			int x = Math.max(0, (width - total) / 2);
			for (View v : views) {
				int h = v.getMeasuredHeight();
				int y = Math.max(0, r * slot + (slot - h) / 2);
				v.layout(x, y, x + v.getMeasuredWidth(), y + h);
				x += v.getMeasuredWidth();
			}
		}
	}
}
