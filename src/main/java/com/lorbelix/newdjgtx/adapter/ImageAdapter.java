/*
 * Gives a Gallery one ImageView per URL, each two thirds of the screen width and full height, with
 * the picture loaded asynchronously by the shared image loader.
 */
package com.lorbelix.newdjgtx.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.util.CommonUtil;

/**
 * 画廊的图片，每项一个网络图片地址。
 */
public class ImageAdapter extends BaseAdapter {

	private Context context;
	private String[] urls;

	public ImageAdapter(Context context, String[] urls) {
		this.context = context;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		// urls must not be null; an empty array gives an empty gallery.
		return urls.length;
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled ImageView is reused; anything else is replaced by a new one.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Integer math multiplies before dividing: a 1080 px wide screen gives 720 px cells.
		imageView.setLayoutParams(new Gallery.LayoutParams(CommonUtil.getScreenWidth(context) * 2 / 3,
				Gallery.LayoutParams.MATCH_PARENT));
		// This needs GTVApplication.onCreate to have run, or mImageLoader is null.
		GTVApplication.mImageLoader.displayImage(urls[position], imageView, GTVApplication.mOptions);
		return imageView;
	}
}
