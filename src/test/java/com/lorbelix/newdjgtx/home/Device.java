package com.lorbelix.newdjgtx.home;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.presenter.Presenter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the host does in the home tests: mounted storage, Wi-Fi, real waits with the main looper idled. */
final class Device {
	static final String BASE = TestServer.start();

	/** A fresh device: storage mounted, on Wi-Fi, no tasks or paging left from an earlier test (its screens never stopped). */
	static void init() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ResConstant.listUrl.clear();
		ResConstant.hasDownListUrl.clear();
		ResConstant.mapTask.clear();
		ResConstant.mp4Task.clear();
		ResConstant.listColumn.clear();
		Presenter.sharePresenter().setPage(1);
	}

	static void waitFor(String what, long ms, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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

	/** The view in the tree that shows the text. */
	static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private Device() {
	}
}
