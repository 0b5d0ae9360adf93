/*
 * Builds its view in code: a MyListViewTwo with a tappable header TextView and load-more turned
 * on. Tapping the header shows a refreshing text and calls the subclass's onRefresh. When loading
 * finishes, the subclass calls onLoad, which stops load-more and stamps the header with the
 * current time. listview and mHeader exist only after onCreateView, so an earlier onLoad throws
 * NullPointerException.
 */
package com.lorbelix.newdjgtx.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorbelix.newdjgtx.widget.MyListViewTwo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 列表页的基类：列表顶部一行刷新头（点击刷新，显示最近更新时间），
 * 底部"加载更多"（MyListViewTwo的尾部）
 */
public abstract class BaseListFragment extends Fragment implements
		MyListViewTwo.IXListViewListener {

	protected MyListViewTwo listview;
	protected View view;
	private TextView mHeader;

	public abstract void onRefresh();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		listview = new MyListViewTwo(getActivity());
		mHeader = new TextView(getActivity());
		mHeader.setGravity(Gravity.CENTER);
		// This converts 8 dp to pixels; at density 2.0 it gives 16 px of padding on each side.
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		mHeader.setPadding(pad, pad, pad, pad);
		mHeader.setText("点击刷新");
		mHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHeader.setText("正在刷新...");
				onRefresh();
			}
		});
		// The header is added as non-selectable. It still occupies adapter position 0, so item
		// positions seen by click listeners are shifted by one.
		listview.addHeaderView(mHeader, null, false);
		listview.setPullLoadEnable(true);
		view = listview;
		return view;
	}

	/** 结束刷新/加载更多，并显示更新时间 */
	protected void onLoad() {
		listview.stopLoadMore();
		// HH is 24-hour time, so 3 pm shows as 15:00:00.
		mHeader.setText("最近更新：" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
	}
}
