package com.lorbelix.newdjgtx.home;

import android.view.View;
import android.widget.ListView;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.TestHost;
import com.lorbelix.newdjgtx.presenter.Presenter;

/** What the host does in the home tests: mounted storage, Wi-Fi, real waits with the main looper idled. */
final class Device extends TestHost {
	/** A fresh device: storage mounted, on Wi-Fi, no tasks or paging left from an earlier test (its screens never stopped). */
	static void init() {
		device();
		ResConstant.listUrl.clear();
		ResConstant.hasDownListUrl.clear();
		ResConstant.mapTask.clear();
		ResConstant.mp4Task.clear();
		ResConstant.listColumn.clear();
		Presenter.sharePresenter().setPage(1);
	}

	/** Rows of a list, without its footer. */
	static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** Scrolls to the list's end and taps "load more". */
	static void loadMore(ListView list) throws InterruptedException {
		list.setSelection(list.getAdapter().getCount() - 1);
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		waitFor("the last load to end", 30000, () -> withText(footer, "加载更多") != null);
		withText(footer, "加载更多").performClick();
	}

	private Device() {
	}
}
