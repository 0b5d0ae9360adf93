// Stand-in for Vitamio's CenterLayout (io.vov.vitamio.widget), the box that holds the VideoView.
// This stand-in lays each child out centred in the box.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CenterLayout extends ViewGroup {

	public CenterLayout(Context context) {
		super(context);
	}

	public CenterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int w = 0, h = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				w = Math.max(w, child.getMeasuredWidth());
				h = Math.max(h, child.getMeasuredHeight());
			}
		}
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int cw = Math.min(child.getMeasuredWidth(), width);
				int ch = Math.min(child.getMeasuredHeight(), height);
				int left = (width - cw) / 2, top = (height - ch) / 2;
				child.layout(left, top, left + cw, top + ch);
			}
		}
	}
}
