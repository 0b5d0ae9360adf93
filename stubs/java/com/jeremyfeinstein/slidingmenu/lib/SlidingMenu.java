// Stand-in for jfeinstein10/SlidingMenu's SlidingMenu: a layout holding the screen's content
// ("above") and a menu ("behind") that toggle() shows at the left and hides again. It does not
// animate or follow swipes; only the members the app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind;
	private final View shadow;
	private final FrameLayout above;
	private OnClosedListener closedListener;
	private int behindOffset;
	private int shadowWidth;
	private float fadeDegree;
	private boolean showing;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		shadow = new View(context);
		shadow.setVisibility(View.GONE);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts the screen's content in the layer above the menu. */
	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts the menu in the layer behind the content. */
	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	/** Only LEFT: the menu opens at the left edge. */
	public void setMode(int mode) {
	}

	/** Only TOUCHMODE_NONE: the menu opens and closes by toggle() alone. */
	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		shadow.getLayoutParams().width = shadowWidth;
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	/** Width of the content that stays in view at the right while the menu is open. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
	}

	/** How much the menu is dimmed while it is not fully open; it is shown fully open here. */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void toggle() {
		showing = !showing;
		int width = getWidth() - behindOffset;
		behind.setVisibility(showing ? View.VISIBLE : View.GONE);
		behind.setAlpha(1f);
		shadow.setVisibility(showing && shadowWidth > 0 ? View.VISIBLE : View.GONE);
		shadow.setTranslationX(showing ? width - shadowWidth : 0);
		above.setTranslationX(showing ? width : 0);
		requestLayout();
		if (!showing && closedListener != null) {
			closedListener.onClosed();
		}
	}
}
