/*
 * Shows the logged-in user's guessing records. The token from the "config" preferences decides the
 * flow: with none stored, a not-logged-in notice is shown; otherwise a cached response for the
 * token is parsed into mglist and shown, and a background thread checks for newer data. The thread
 * never touches views: it posts to messageHandler, where message 2 shows the loading bar, 1
 * delivers a fetched list and 3 reports failure. GuessAdapter renders the entries of the first
 * bean's jcinfo, choosing a status icon from the match start time and the two results.
 */
package com.lorbelix.newdjgtx.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.bean.MyGuessBean;
import com.lorbelix.newdjgtx.bean.MyGuessInfoBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.DateString;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的竞猜—竞猜记录界面
 */
public class MyGuessActivity extends BaseActivity implements View.OnClickListener {

	private final static String Tag = "MyVideoActivity";

	private LinearLayout llDownloadLayout;
	private ScrollView scDownload;
	private ListView isDownload;
	private ListView hasDownload;
	private ListView lv_myguess;
	protected List<MyGuessBean> mglist;
	private CacheDBUtil cacheDB;
	private TextView tv_unlogin;
	private Presenter presenter;
	private LinearLayout ll_jiazai;
	private SharedPreferences sp;
	private JsonParser jsonParser;
	private JSONObject userInitJson;

	static List<Map<String, String>> list = null;
	static SQLiteDatabase db = null;
	static Cursor c = null;
	DBHelper mHelper = null;
	private static ListView hasdownloadItemView = null;
	private GuessAdapter gAdapter;
	private int num;
	private String url;
	private String token;
	private String tokenkey;
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myguess);

		initView();

		// token defaults to "" in initView when no value is stored, so this branch covers a user
		// with no saved token.
		if ("".equals(token)) {
			tv_unlogin.setVisibility(View.VISIBLE);
		} else {
			initcache();
			initData();
		}

	}

	private void initcache() {
		url = presenter.setNetWorkUrl(this, "user_init", token, tokenkey);
		// A count above zero means a cached response exists for this token. It is parsed and shown
		// at once, and setSave(false) is passed to the cache. Otherwise setSave(true) is passed.
		num = cacheDB.SelectItemNum(token);
		if (num > 0) {
			cacheDB.setSave(false);
			String content = cacheDB.SelectItemContent(token);
			userInitJson = jsonParser.getJsonObjectForString(content);
			if (userInitJson != null) {
				mglist = (List<MyGuessBean>) jsonParser.ParseJsonString(
						JsonParser.MYGUESS, userInitJson);
				if (mglist != null) {
					// Only the first bean is kept, under the token; the adapter also reads only
					// mglist.get(0).
					ResConstant.myguess.put(token, mglist.get(0));
					setMyAdapter();
				}
			}

		} else {
			cacheDB.setSave(true);
		}

	}

	protected void setMyAdapter() {
		// The adapter is created and bound once; later calls only notify it and measure the height
		// again.
		if (gAdapter == null) {
			gAdapter = new GuessAdapter(this);
			lv_myguess.setAdapter(gAdapter);

		}
		gAdapter.notifyDataSetChanged();
		setListViewHeightBasedOnChildren(lv_myguess);
	}

	/**
	 * 开始加载数据线程
	 */
	private void initData() {
		// Runs off the main thread. Every view change goes through messageHandler.
		new Thread(new Runnable() {
			public void run() {
				try {
					ResConstant.isUpdate = presenter.isUpdate(
							MyGuessActivity.this, cacheDB,
							ResConstant.updateguessinterface, token);
					if (ResConstant.isUpdate) {
						messageHandler.sendEmptyMessage(2);
						// The adapter reads mglist, so the new list goes to the handler with
						// message 1, which assigns it on the main thread.
						List<MyGuessBean> fetched = (List<MyGuessBean>) presenter.SelectAction(
								MyGuessActivity.this, 1, token,
								"user_init");
						// An empty result posts nothing, so the cached mglist stays on screen.
						if (fetched.size() > 0) {
							messageHandler.obtainMessage(1, fetched).sendToTarget();
						}
					}
				} catch (Exception e) {
					// Any failure, including one in the update check, sends message 3, which hides
					// the loading bar and shows a toast.
					e.printStackTrace();
					messageHandler.sendEmptyMessage(3);
				}

			}

		}).start();
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ll_jiazai.setVisibility(View.GONE);
				mglist = (List<MyGuessBean>) msg.obj;
				setMyAdapter();
				break;

			case 2:
				ll_jiazai.setVisibility(View.VISIBLE);
				break;

			case 3:
				ll_jiazai.setVisibility(View.GONE);
				Toast.makeText(MyGuessActivity.this, "暂无最新数据", Toast.LENGTH_SHORT)
						.show();
				break;
			}

		}
	};

	// 初始化
	private void initView() {
		TitleWidget tpTitle = (TitleWidget) findViewById(R.id.myTitle);
		setTitleAndNav(25, tpTitle);
		lv_myguess = (ListView) findViewById(R.id.lv_myguess);
		ll_jiazai = (LinearLayout) findViewById(R.id.ll_jiazai);
		tv_unlogin = (TextView) findViewById(R.id.tv_unlogin);
		presenter = Presenter.sharePresenter();
		sp = getSharedPreferences("config", MODE_PRIVATE);
		cacheDB = new CacheDBUtil(this);
		jsonParser = JsonParser.getJsonParserInterface();
		// Both keys default to "" when absent; onCreate reads token right after this returns.
		token = sp.getString("token", "");
		tokenkey = sp.getString("tokenkey", "");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.e("----->", "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
	}

	// 适配器
	class GuessAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public GuessAdapter(Context context) {

			mInflater = LayoutInflater.from(MyGuessActivity.this);

		}

		@Override
		public int getCount() {
			 // Needs mglist with at least one bean; the row count is the size of that bean's
			 // jcinfo.
			 return  mglist.get(0).getJcinfo().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.listitem_record, null);
				holder.iv_record = (ImageView) convertView
						.findViewById(R.id.iv_record_img);
				holder.status = (ImageView) convertView
						.findViewById(R.id.iv_status);
				holder.record_name = (TextView) convertView
						.findViewById(R.id.tv_record_name);
				holder.record_team1 = (TextView) convertView
						.findViewById(R.id.tv_record_team1);
				holder.record_team2 = (TextView) convertView
						.findViewById(R.id.tv_record_team2);
				holder.time = (TextView) convertView
						.findViewById(R.id.date_time);
				holder.myrecord = (TextView) convertView
						.findViewById(R.id.myrecord);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			MyGuessInfoBean myguessinfobean = mglist.get(0).getJcinfo()
					.get(position);
			myguessinfobean.getId();
			String mResult = myguessinfobean.getmResult();
			String uResult = myguessinfobean.getuResult();
			String team1 = myguessinfobean.getTeam1name();
			String team2 = myguessinfobean.getTeam2name();
			myguessinfobean.getDatetime();
			String date = myguessinfobean.getDate();
			String time = myguessinfobean.getTime();

			// Both values are in seconds, so the difference below is a number of seconds.
			long current = System.currentTimeMillis() / 1000;
			long matchStart = DateString.getSeconds(date + " " + time);
			Log.e(Tag, "date + time = " + date + time);
			Log.e(Tag, "current = " + current);
			Log.e(Tag, "over = " + matchStart);
			holder.record_team1.setText(team1);
			holder.record_team2.setText(team2);
			holder.time.setText(date + " " + time);
			// uResult "1" means team 1 wins, "2" team 2 wins and "-1" a draw; any other value sets
			// no text.
			if ("1".equals(uResult)) {
				holder.myrecord.setText(team1 + "胜");
			} else if ("2".equals(uResult)) {
				holder.myrecord.setText(team2 + "胜");
			} else if ("-1".equals(uResult)) {
				holder.myrecord.setText("双方战平");
			}
			// 距开赛超过一小时为未开始，否则按比赛结果与我的竞猜显示状态
			if ((matchStart - current) > 60 * 60) {
				// Example: matchStart − current = 3601 gives the not-started icon; 3600 or less
				// falls through to the result checks.
				holder.status.setBackgroundResource(R.drawable.status_nostart);
			} else if ("0".equals(mResult)) {
				holder.status.setBackgroundResource(R.drawable.status_start);
			} else if (uResult.equals(mResult)) {
				holder.status.setBackgroundResource(R.drawable.status_correct);
			} else {
				holder.status.setBackgroundResource(R.drawable.status_error);
			}

			return convertView;
		}

	}

	public final class ViewHolder {
		public ImageView iv_record;
		public ImageView status;
		public TextView record_name;
		public TextView record_team1;
		public TextView record_team2;
		public TextView myrecord;
		public TextView time;
	}

	/**
	 * 动态设置ListView的高度
	 * 
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {

		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		// The count is read once, before the rows are measured.
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: 4 rows of 80 px with a 1 px divider give 320 + 1 × 3 = 323 px.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
}
