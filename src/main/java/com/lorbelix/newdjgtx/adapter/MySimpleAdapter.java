/*
 * A SimpleAdapter whose image values are loaded through the shared image loader instead of the
 * default image binding. For the listitem_gridwidget1 layout, each data map describes two videos,
 * with keys ending in 1 and 2 (id1, url1, name1, img1, id2 and so on). getView attaches a click
 * listener to each cell and hides the right cell when id2 is "". Every other layout gets only the
 * plain SimpleAdapter binding.
 */
package com.lorbelix.newdjgtx.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose image values are URLs, loaded through the image loader. In the album rows
 * (two videos per row) each cell opens its own video.
 */
public class MySimpleAdapter extends SimpleAdapter {

	private Context context;
	private List<Map<String, Object>> data;
	private int resource;

	public MySimpleAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		this.data = data;
		this.resource = resource;
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		GTVApplication.mImageLoader.displayImage(value, v, GTVApplication.mOptions);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super binds the from/to fields first; the per-cell listeners are added on top.
		View view = super.getView(position, convertView, parent);
		if (resource == R.layout.listitem_gridwidget1) {
			Map<String, Object> map = data.get(position);
			// Listeners are set on every getView call, replacing those left on a recycled row.
			setCell(view.findViewById(R.id.iv_video1), map, "1");
			setCell(view.findViewById(R.id.iv_video2), map, "2");
			// 奇数个视频时，最后一行右边为空
			int right = "".equals(map.get("id2")) ? View.INVISIBLE : View.VISIBLE;
			// INVISIBLE keeps the cell's space, so the left cell keeps its width.
			view.findViewById(R.id.iv_video2).setVisibility(right);
			view.findViewById(R.id.tv_title2).setVisibility(right);
			view.findViewById(R.id.tv_datetime2).setVisibility(right);
		}
		return view;
	}

	/** 点击格子播放该视频 */
	private void setCell(View cell, final Map<String, Object> map, final String suffix) {
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, VideoViewActivity.class);
				// String.valueOf turns a missing key into the text "null".
				intent.putExtra("id", String.valueOf(map.get("id" + suffix)));
				intent.putExtra("url", String.valueOf(map.get("url" + suffix)));
				intent.putExtra("name", String.valueOf(map.get("name" + suffix)));
				intent.putExtra("img", String.valueOf(map.get("img" + suffix)));
				// context must be an Activity, or the cast on the next line throws
				// ClassCastException.
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.push_forward_in, R.anim.push_forward_out);
			}
		});
	}
}
