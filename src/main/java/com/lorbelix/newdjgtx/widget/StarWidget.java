/*
 * Shows a five-star rating from the widget_star layout, coloring a given number of stars yellow
 * and the others grey.
 */
package com.lorbelix.newdjgtx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.debug.LogOutputDebug;

/**
 * 星星Widget
 */
public class StarWidget extends LinearLayout {

	private View d0 = null;
	private View d1 = null;
	private View d2 = null;
	private View d3 = null;
	private View d4 = null;
	private View[] stars = null;

	public StarWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.widget_star, this, true);

		d0 = findViewById(R.id.av_dot0);
		d1 = findViewById(R.id.av_dot1);
		d2 = findViewById(R.id.av_dot2);
		d3 = findViewById(R.id.av_dot3);
		d4 = findViewById(R.id.av_dot4);
		// The array is in reverse order, so stars light from av_dot4 downward; setStars(3) colors
		// av_dot4, av_dot3 and av_dot2 yellow and av_dot1 and av_dot0 grey.
		stars = new View[] { d4, d3, d2, d1, d0 };
	}

	/**
	 * 设置星级
	 */
	public void setStars(int num) {
		// 0 and 5 are accepted. Any other value logs a warning and leaves the stars as they were.
		if (num > 5 || num < 0) {
			LogOutputDebug.w("错误传值", "StarWidget.setStars() 方法接收到错误传值 传值大于5或小于0");
			return;
		}
		// Stars past num go back to the grey of the layout, so a smaller count clears them.
		for (int i = 0; i < stars.length; i++) {
			stars[i].setBackgroundResource(i < num ? R.drawable.star_yellow : R.color.game_star_off);
		}
	}
}
