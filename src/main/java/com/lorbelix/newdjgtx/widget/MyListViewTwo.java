/*
 * ListView with a non-selectable footer that drives paging. The footer text stays hidden until
 * setPullLoadEnable(true); after that, a click on it, or scrolling coming to rest with the last
 * row visible, calls onLoadMore once, and further triggers are ignored until stopLoadMore resets
 * the flag and label. The list registers itself as its own scroll listener.
 */
package com.lorbelix.newdjgtx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 上拉加载更多的ListView：没有头部，列表底部是"加载更多"的尾部，点击尾部或滚动到底部时
 * 调用IXListViewListener.onLoadMore()，加载完后调用stopLoadMore()
 */
public class MyListViewTwo extends ListView implements AbsListView.OnScrollListener {

	private IXListViewListener mListener;
	private LinearLayout mFooter;
	private TextView mFooterText;
	/**
	 * True from onLoadMore until stopLoadMore; blocks repeat requests in between.
	 */
	private boolean mPullLoading = false;

	public MyListViewTwo(Context context) {
		super(context);
		initFooter(context);
	}

	public MyListViewTwo(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFooter(context);
	}

	public MyListViewTwo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFooter(context);
	}

	private void initFooter(Context context) {
		mFooter = new LinearLayout(context);
		mFooterText = new TextView(context);
		mFooterText.setGravity(Gravity.CENTER);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		mFooterText.setPadding(pad, pad, pad, pad);
		mFooterText.setText("加载更多");
		mFooterText.setVisibility(View.GONE);
		mFooterText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooter.addView(mFooterText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Added as non-selectable so the footer is not a list item; clicks come only from the
		// TextView's own listener, and hiding the text collapses the footer.
		addFooterView(mFooter, null, false);
		// Another setOnScrollListener call later replaces this, and scrolling to the bottom then
		// no longer loads.
		super.setOnScrollListener(this);
	}

	public void setPullLoadEnable(boolean enable) {
		mFooterText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterText.setText("加载更多");
	}

	private void startLoadMore() {
		// Ignored while a load is running, when there is no listener, or while loading is
		// disabled.
		if (mPullLoading || mListener == null
				|| mFooterText.getVisibility() != View.VISIBLE) {
			return;
		}
		mPullLoading = true;
		mFooterText.setText("正在加载...");
		mListener.onLoadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the footer, so this fires once the footer row is visible; requiring
		// the first visible position past 0 keeps a list that fits on one screen from loading on
		// every idle.
		if (scrollState == SCROLL_STATE_IDLE
				&& getLastVisiblePosition() == getCount() - 1
				&& getFirstVisiblePosition() > 0) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public interface IXListViewListener {
		void onLoadMore();
	}
}
