/*
 * ScrollView with only the XML-inflation constructor and no behavior of its own.
 */
package com.lorbelix.newdjgtx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 页面的纵向滚动容器
 */
public class ScrollViewWidget extends ScrollView {

	public ScrollViewWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
