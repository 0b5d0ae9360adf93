/*
 * Shows a list of focus pictures for the item whose "id" comes in the launching intent, loading
 * the data on a background thread. onCreate must call init() first, because the loader thread and
 * the static handler use the presenter and the static views that init() sets. The thread's result
 * decides which message it sends to the handler: 0 when the presenter returned a list, 2 when it
 * returned null or threw. The static addItem method also writes into the same static list widget,
 * so rows always go to the screen that most recently ran init(). onStop resets the shared
 * presenter's page to 1.
 */
package com.lorbelix.newdjgtx.activity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.widget.CycleListWidget;
import com.lorbelix.newdjgtx.widget.MyListViewTwo;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.util.List;
import java.util.Map;

public class FocusListActivity extends BaseActivity {

	/**
	 * Static, so the static handler and addItem can reach them; each new instance's init()
	 * overwrites them with its own views.
	 */
	static LinearLayout ll_jiazai;
	protected static final Context context = null;
	private static CycleListWidget vlist = null;
	static List<Map<String, Object>> searchList = null;
	private String mtitle;
	MyListViewTwo listSeachVideo = null;
	String[] from = null;
	int[] to = null;
	int page;
	Presenter presenter;
	String tag = null;
	private String type;
	DBHelper mHelper = null;
	SQLiteDatabase db = null;

	/**
	 * Static handler shared by every instance and its loader thread. Message 1 shows the loading
	 * layout and hides the list. Message 0 swaps them back and rebinds the list adapter. Message 2
	 * swaps them back and reports that nothing came. It uses the static views, so init() must have
	 * run first.
	 */
	public static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ll_jiazai.setVisibility(View.GONE);
				vlist.setVisibility(View.VISIBLE);
				vlist.setVideoPairAdapter();
				vlist.notifyUI();
				break;
			case 1:
				ll_jiazai.setVisibility(View.VISIBLE);
				vlist.setVisibility(View.GONE);
				break;
			case 2:
				ll_jiazai.setVisibility(View.GONE);
				vlist.setVisibility(View.VISIBLE);
				Toast.makeText(vlist.getContext(), "暂无最新数据", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_video);
		init();
		// The query runs off the UI thread, and every view change is posted through the handler.
		new Thread() {

			@Override
			public void run() {
				try {
					// Message 1 is posted before the query, so the loading layout is visible while
					// it runs.
					FocusListActivity.handler.sendEmptyMessage(1);
					// Only whether the result is null is used here: a non-null list selects
					// message 0, null selects message 2.
					List list = presenter.SelectAction(FocusListActivity.this, 1,
							tag, "focus_pic");
					if (list != null) {
						FocusListActivity.handler.sendEmptyMessage(0);
					} else {
						FocusListActivity.handler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					// Any exception is reported the same way as an empty result.
					FocusListActivity.handler.sendEmptyMessage(2);
				}
			}
		}.start();

	}

	private void init() {
		ll_jiazai = (LinearLayout) findViewById(R.id.ll_jiazai);
		TitleWidget title = (TitleWidget) findViewById(R.id.myTitle);
		vlist = (CycleListWidget) findViewById(R.id.cl_search);
		mHelper = new DBHelper(this);
		db = mHelper.getWritableDatabase();
		presenter = Presenter.sharePresenter();
		
		
		// The page is read from the shared presenter; onStop puts it back to 1.
		page = presenter.getPage();
		tag = getIntent().getStringExtra("id");
		type = getIntent().getStringExtra("type");
		mtitle = getIntent().getStringExtra("name");
		String titleText = null;

		try {
			Log.e("----->", "在SearchVideoActivity中的StrTitle前");
			titleText = getIntent().getStringExtra("name");
			Log.e("----->", "在SearchVideoActivity中的StrTitle后" + titleText);
		} catch (Exception e) {
			titleText = null;
		}
		// The base-class title is set first, so a non-null "name" extra then replaces its text.
		setTitleAndNav(12, title);
		if (titleText != null)
			setTitleStr(title, titleText);
		Log.e("----->", "得到的tag为：" + tag);
	}

	@Override
	protected void onStop() {
		// The shared presenter's page counter goes back to 1 whenever this screen stops.
		presenter.setPage(1);
		super.onStop();
	}

	/**
	 * Each call adds one row that pairs two items, each given as name, id, url and vurl, to the
	 * static list widget; init() must have run first.
	 */
	public static void addItem(String name1, String id1, String url1,
			String vurl1, String name2, String id2, String url2, String vurl2) {

		vlist.addFocusItem(name1, id1, url1, vurl1, name2, id2, url2, vurl2);

	}

}
