/*
 * GridView that measures with an AT_MOST height of Integer.MAX_VALUE >> 2, so it takes the full
 * height of all its rows instead of scrolling itself, which lets an outer ScrollView do the
 * scrolling.
 */
package com.lorbelix.newdjgtx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在ScrollView中的GridView，高度展开显示全部条目
 */
public class MyGridView extends GridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting by 2 keeps the size inside a MeasureSpec's size bits, since its top two bits
		// hold the mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
