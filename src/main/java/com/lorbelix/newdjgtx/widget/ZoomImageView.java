/*
 * ImageView with the two standard constructors and no drawing or touch handling of its own.
 */
package com.lorbelix.newdjgtx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片详情页的图片控件
 */
public class ZoomImageView extends ImageView {

	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
