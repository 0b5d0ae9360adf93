/*
 * Shows the full game list and lets the user download, open or start each game. At creation a
 * cached JSON list, if one exists, fills both the cycling widget and the ListView. A background
 * thread then asks the presenter whether newer data exists and posts any fetched list to the
 * main-thread handler. A row's install button goes through doWork, which records the URL in the
 * shared ResConstant lists and a database table, then starts a DownLoadGameBean with the handler,
 * button and progress view. A single-thread scheduler posts message 7 every few seconds so rows
 * repaint with current progress; lifecycle methods, touches and row binding stop and restart it.
 */
package com.lorbelix.newdjgtx.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.bean.DownLoadGameBean;
import com.lorbelix.newdjgtx.bean.PushGameBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.HttpDownloader;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.widget.CycleListWidget;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 全部游戏列表界面
 * 
 */
public class AllGameActivity extends BaseActivity {

	protected static final String Tag = "AllGameActivity";
	private GTVApplication app;
	private TitleWidget title;
	public Button addMore;
	private ListView gameLView;
	/**
	 * Static so the static addItem can reach it; it holds the widget found by the most recent
	 * instance's init.
	 */
	private static CycleListWidget gamelist;

	private Presenter presenter = null;
	SQLiteDatabase db = null;
	//自定义适配器
	private MyAdapter adapter;
	// 游戏包名
	private String eName;
	/**
	 * Set in getView to the task of the queued row bound last; doWork declares its own local of
	 * the same name and does not touch this field.
	 */
	public DownLoadGameBean gBean;

	private HttpDownloader downloader;
	// 创建Handler
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:// 已经成功安装
				// For code 4, msg.obj must be the row's Button.
				Button btload = (Button) msg.obj;
				btload.setBackgroundResource(R.drawable.allgame_installed);
				btload.setClickable(false);// 不可点击
				break;
			case 5:// 下载进度更新
				// For code 5, the percentage text comes in the data bundle under "progress" and
				// msg.obj is the row's TextView; the text is shown as a hint.
				String progress = msg.getData().getString("progress");
				TextView tvprogress = (TextView) msg.obj;
				tvprogress.setVisibility(View.VISIBLE);
				tvprogress.setHint(progress);
				if ("100%".equals(progress)) {
					tvprogress.setVisibility(View.GONE);
				}
				break;
			case 7:// 轮播
				// Rebuilds the visible rows through getView, which reads each queued task's
				// getNumString(), so this is how progress text refreshes.
				adapter.notifyDataSetChanged();
				break;
			// The adapter is only created here, after list is non-null, so getCount() never runs
			// against an empty field. A network result comes in msg.obj and replaces list here, on
			// the thread the adapter reads it from.
			case 0:// 有数据
				// A null obj comes from initcache, which has already set list from the cache, so
				// the cached list is kept.
				if (msg.obj != null) {
					list = (List<PushGameBean>) msg.obj;
				}
				gameLView.setVisibility(View.VISIBLE);
				ll_jiazai.setVisibility(View.GONE);
				setAdapter();
				break;
			case 1:// 没有数据
				gameLView.setVisibility(View.VISIBLE);
				ll_jiazai.setVisibility(View.GONE);
				Toast.makeText(AllGameActivity.this, "没有更多数据",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:// 加载中...
				ll_jiazai.setVisibility(View.VISIBLE);
				gameLView.setVisibility(View.GONE);
				break;
			case 3:// 下载失败
				Toast.makeText(AllGameActivity.this, "程序下载失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Null until the first start; each start replaces it with a new executor, so callers shut the
	 * old one down first to leave only one running.
	 */
	private ScheduledExecutorService progressTimer;
	public boolean isInstalled = false;
	private CacheDBUtil cacheDB;
	private JsonParser jsonParser;
	private JSONObject jsonObject;
	private String url;
	private int num;
	/**
	 * Null until the cache or the network fills it; the adapter and the item click read it
	 * directly.
	 */
	private List<PushGameBean> list;
	private LinearLayout ll_jiazai;

	private DBHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_allgame);
		app = (GTVApplication) getApplication();
		presenter = Presenter.sharePresenter();
		// 初始化数据库
		mHelper = new DBHelper(AllGameActivity.this);
		db = mHelper.getWritableDatabase();
		// Order matters: init finds gamelist and gameLView, which initcache's addItem calls and
		// message 0 use, and binddata needs the url and cacheDB that initcache sets.
		init();
		// 初始化缓存
		initcache();
		binddata();
		initListener();
	}

	@SuppressWarnings("unchecked")
	private void initcache() {
		cacheDB = new CacheDBUtil(this);
		jsonParser = JsonParser.getJsonParserInterface();
		// This URL is the cache key and is also what binddata hands to presenter.isUpdate.
		url = presenter.setNetWorkUrl(AllGameActivity.this,
				"game_list", null, null);
		num = cacheDB.SelectItemNum(url);
		if (num > 0) {
			cacheDB.setSave(false);
			String content = cacheDB.SelectItemContent(url);
			jsonObject = jsonParser.getJsonObjectForString(content);
			if (jsonObject != null) {
				list = (List<PushGameBean>) jsonParser.ParseJsonString(JsonParser.GAMELIST,
						jsonObject);
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						PushGameBean pushGameBean = list.get(i);
						addItem(pushGameBean.getId(), pushGameBean.getName(),
								pushGameBean.getEname(),
								pushGameBean.getSmallImg(),
								pushGameBean.getBigImg(),
								pushGameBean.getType(), pushGameBean.getSize());
					}
					handler.sendEmptyMessage(0);// handler有数据
				}
			}
		} else {
			cacheDB.setSave(true);
		}
	}

	protected void setAdapter() {
		// A new adapter is made on every message 0; ProgressRefreshTask locks whichever adapter
		// the field holds when it runs.
		adapter = new MyAdapter();
		gameLView.setAdapter(adapter);
	}

	private void initListener() {
		gameLView.setOnItemClickListener(new MyItemClick());
	}

	@Override
	protected void onResume() {

		// Refresh runs only while some download is queued in listgameUrl. Coming back to the
		// activity runs onRestart and then onResume, so the scheduler onRestart starts is shut
		// down and replaced here.
		if (ResConstant.listgameUrl.size() != 0) {
			if (progressTimer != null) {
				progressTimer.shutdown();
			}
			startProgressTimer();
		} else {
			if (progressTimer != null) {
				progressTimer.shutdown();
			}
		}
		Log.e(Tag, "onResume = " + progressTimer);
		super.onResume();
	}

	@Override
	protected void onRestart() {
		
		if (ResConstant.listgameUrl.size() != 0) {
			if (progressTimer != null) {
				progressTimer.shutdown();
			}
			startProgressTimer();
		} else {
			if (progressTimer != null) {
				progressTimer.shutdown();
			}
		}
		Log.e(Tag, "onRestart = " + progressTimer);
		super.onRestart();
	}

	private void binddata() {

		// The network fetch runs only when presenter.isUpdate reports newer data; otherwise the
		// cached list stays on screen. A failed fetch or any exception is shown as "no data"
		// (message 1) and leaves the cached list as it was.
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					// The result is also kept in the global ResConstant.isUpdate.
					ResConstant.isUpdate = presenter.isUpdate(
							AllGameActivity.this, cacheDB,
							ResConstant.updateinterface, url);
					if (ResConstant.isUpdate) {// 有更新
						handler.sendEmptyMessage(2);// 发送请求网络中
						List<PushGameBean> fetched = (List<PushGameBean>) presenter
								.SelectAction(
										AllGameActivity.this,
										1,
										"",
										"allgame");
						if (fetched != null) {
							// The fetched list is passed as msg.obj so the field is replaced on
							// the main thread rather than on this worker.
							handler.obtainMessage(0, fetched).sendToTarget();
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	private void init() {
		downloader = new HttpDownloader(this);
		title = (TitleWidget) this.findViewById(R.id.myTitle);
		title.setTitleText("全部游戏");
		ll_jiazai = (LinearLayout) this.findViewById(R.id.ll_jiazai);
		gamelist = (CycleListWidget) this.findViewById(R.id.cl_hotgame);
		gameLView = (ListView) this.findViewById(R.id.lv_hotgame);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Hands each cached game to the cycling widget; it needs init to have run on some instance.
	 */
	public static void addItem(String id, String name, String eName,
			String smallImg, String bigImg, String type, String size) {
		gamelist.addGameItem(id, name, eName, smallImg, bigImg, type, size);
	}

	private void startProgressTimer() {
		// First post after 3 seconds, then every 5: started at 0 s it repaints at 3 s, 8 s, 13 s
		// and so on, until shutdown.
		progressTimer = Executors.newSingleThreadScheduledExecutor();
		progressTimer.scheduleAtFixedRate(new ProgressRefreshTask(), 3, 5,
				TimeUnit.SECONDS);
	}

	private class ProgressRefreshTask implements Runnable {
		@Override
		public void run() {
			// Runs on the scheduler thread and only posts message 7; the repaint itself happens on
			// the main thread.
			synchronized (adapter) {
				handler.sendEmptyMessage(7);
			}
		}
	}

	public void doWork(String url, String name, String id, Button bt,
			TextView tvProgress) {
		// Queues a download only if the URL is not already in listgameUrl and the target file is
		// not in ghasDownListUrl. A queued match shows a toast but does not return, so the folder
		// check still runs; a completed match opens the existing file.
		boolean isHas = false;

		for (String urlString : ResConstant.listgameUrl) {
			Log.e(Tag, "urlString=" + urlString);
			if (url.equalsIgnoreCase(urlString)) {
				isHas = true;
				Toast.makeText(AllGameActivity.this, "已存在下载列表",
						Toast.LENGTH_SHORT).show();
				Log.e(Tag,
						"ResConstant.listgameUrl.size()="
								+ ResConstant.listgameUrl.size());
				Log.e(Tag,
						"ResConstant.ghasDownListUrl.size()="
								+ ResConstant.ghasDownListUrl.size());
				break;
			}
		}
		// The APK path is built from the game name, for example name "abc" gives <external
		// storage>/game/abc.apk.
		String filePath = Environment.getExternalStorageDirectory()
				+ "/game/" + name + ".apk";
		Log.e("Tag", "FileStr = " + filePath);
		File gameDir = new File(Environment.getExternalStorageDirectory(),
				"game");
		// A name whose canonical path resolves outside the game folder, such as one with "..",
		// ends with download-failure message 3 and nothing queued.
		if (!isInsideFolder(gameDir, new File(filePath))) {
			handler.sendEmptyMessage(3);
			return;
		}
		for (String urlString : ResConstant.ghasDownListUrl) {
			Log.e(Tag, "urlString1=" + urlString);
			// Compared with the full file path, so ghasDownListUrl holds local paths rather than
			// download URLs.
			if (urlString.equalsIgnoreCase(filePath)) {
				isHas = true;
				Toast.makeText(AllGameActivity.this, "游戏已下载完成",
						Toast.LENGTH_SHORT).show();
				downloader.openFile(new File(filePath));
				break;
			}

		}

		if (!isHas) {
			Toast.makeText(AllGameActivity.this, "已加入下载列表",
					Toast.LENGTH_SHORT).show();
			// Values are bound through ? placeholders, so quotes in the name do not break the
			// statement.
			String sql = "INSERT INTO nodownload(name, fileurl)values(?,?)";
			db.execSQL(sql, new Object[] { name, url });
			ResConstant.listgameUrl.add(url);

			DownLoadGameBean gBean = new DownLoadGameBean(app, this, url, name,
					id, downloader, false);
			Log.e("----->", "apk name is " + name);
			gBean.setDownLoad(true);
			gBean.downGame(url, handler, bt, tvProgress);
			// Keyed by URL; getView finds the task here for any URL it sees in listgameUrl.
			ResConstant.gmapTask.put(url, gBean);

		}
	}

	/**
	 * Compares canonical paths so ".." and links are resolved first. The trailing separator keeps
	 * a sibling from passing: with base <root>/game the prefix is "<root>/game/", which
	 * "<root>/game/a.apk" matches and "<root>/gamex/a.apk" does not. An IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e("TAG", "I'm Android 2.3");
	}

	/**
	 * Stored in each row view's tag so a reused row skips the findViewById lookups.
	 */
	class ViewHolder {
		ImageView ivGame;
		TextView tvGName;
		TextView tvGType;
		TextView tvGSize;
		Button btDownload;
		Button btStart;
		TextView tvProgress;
	}

	/**
	 * Reads the activity's list field directly; it exists only once list is non-null.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			ViewHolder holder;
			if (convertView == null) {
				// Inflating with the parent but attachToRoot false gives the row the parent's
				// layout params without adding it twice.
				view = LayoutInflater.from(AllGameActivity.this).inflate(
						R.layout.listitem_game, parent, false);
				holder = new ViewHolder();
				assert view != null;
				holder.ivGame = (ImageView) view.findViewById(R.id.iv_gameinfo);
				holder.tvGName = (TextView) view
						.findViewById(R.id.tv_gamename);
				holder.tvGSize = (TextView) view.findViewById(R.id.tv_size);
				holder.tvGType = (TextView) view.findViewById(R.id.tv_type);
				holder.btDownload = (Button) view.findViewById(R.id.bt_load1);
				holder.btStart = (Button) view.findViewById(R.id.bt_load2);
				holder.tvProgress = (TextView) view
						.findViewById(R.id.tv_progress);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			final String id = list.get(position).getId();
			String uri = list.get(position).getSmallImg();
			final String name = list.get(position).getName();
			String size = list.get(position).getSize();
			String type = list.get(position).getType();
			final String url = list.get(position).getDownload();
			// A shared field that each bound row overwrites, which is why the start button's
			// listener reads its own position's ename again.
			eName = list.get(position).getEname();
			holder.ivGame.setScaleType(ImageView.ScaleType.CENTER_CROP);
			GTVApplication.mImageLoader.displayImage(uri, holder.ivGame,
					GTVApplication.mOptions);
			holder.tvGName.setText(name);
			holder.tvGSize.setText("大小： " + size);
			holder.tvGType.setText("类型： " + type);
			// Every row starts from the "install" look, so a reused row keeps nothing of the game it
			// showed before. In the loop, a matching queued URL switches the row to the "installing"
			// look and breaks, while each non-matching URL resets it to "install".
			holder.btDownload.setBackgroundResource(R.drawable.allgame_install);
			holder.btDownload.setVisibility(View.VISIBLE);
			holder.btStart.setVisibility(View.GONE);
			holder.tvProgress.setVisibility(View.GONE);
			if (!downloader.isAPKInstalled(eName)) {// 没安装

				for (String urlString : ResConstant.listgameUrl) {
					Log.e(Tag, "urlString=" + urlString);
					if (url.equalsIgnoreCase(urlString)) {
						holder.btDownload
								.setBackgroundResource(R.drawable.allgame_installing);
						holder.btDownload.setVisibility(View.VISIBLE);
						holder.btStart.setVisibility(View.GONE);
						holder.tvProgress.setVisibility(View.VISIBLE);
						gBean = ResConstant.gmapTask.get(urlString);
						Log.e(Tag, "isDownLoad = " + gBean.isDownLoad());
						// While a task is active, each bind restarts the scheduler so repaints
						// continue; once no active task is seen, binding a queued row stops them.
						if (gBean.isDownLoad()) {
							if (progressTimer != null) {
								progressTimer.shutdown();
							}
							startProgressTimer();
							// The progress text is hidden from 99% on, not only at 100%.
							if ("100%".equals(gBean.getNumString())
									|| "99%".equals(gBean.getNumString())) {
								holder.tvProgress.setVisibility(View.GONE);
							}

						} else {
							if (progressTimer != null) {
								progressTimer.shutdown();
							}
						}
						holder.tvProgress.setHint(gBean.getNumString());
						break;
					} else {
						holder.btDownload
								.setBackgroundResource(R.drawable.allgame_install);
						holder.btDownload.setVisibility(View.VISIBLE);
						holder.btStart.setVisibility(View.GONE);
						holder.tvProgress.setVisibility(View.GONE);
					}
				}

			} else {// 已经安装
				holder.btStart.setBackgroundResource(R.drawable.allgame_installed);
				holder.btStart.setVisibility(View.VISIBLE);
				holder.btDownload.setVisibility(View.GONE);
				// The start button gets a listener only on installed rows and checks installation
				// again before launching.
				holder.btStart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						eName = list.get(position).getEname();
						Log.e(Tag, "eName = " + eName);
						if (downloader.isAPKInstalled(eName)) {
							downloader.startAppByPackageName(eName);
						}
					}
				});
			}
			// A fresh listener on every bind, so the captured id, name and url always match the
			// row's current position.
			holder.btDownload.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("SdCardPath")
				@Override
				public void onClick(View v) {
					holder.btDownload
							.setBackgroundResource(R.drawable.allgame_installing);
					holder.btDownload.setVisibility(View.VISIBLE);
					holder.btStart.setVisibility(View.GONE);
					holder.tvProgress.setVisibility(View.VISIBLE);
					// Disabled so repeated taps cannot queue the same game twice; only the refused
					// mobile-data branch below enables it again.
					holder.btDownload.setClickable(false);

					if (CommonUtil.checkwifi(AllGameActivity.this)) {
						Log.e("----->", "现在时wifi状态");
						// On Wi-Fi a download event is recorded with StatService before doWork;
						// currentGame's "name" is overwritten by each new download.
						StatService.onEvent(AllGameActivity.this,
								"downloadgame", "下载apk：" + name, 1);
						Log.e(Tag, "url=" + url);
						doWork(url, name, id, holder.btDownload,
								holder.tvProgress);
						ResConstant.currentGame.put("name", name);
					} else {
						Log.e("----->", "现在没连接wifi");
						// Without Wi-Fi a download starts only when the app's mobile-data download
						// setting allows it; otherwise the button goes back to "install".
						if (app.isSettingDownload()) {
							// 此处需要正式下载
							StatService.onEvent(AllGameActivity.this,
									"downloadVideo", "下载apk：" + name, 1);
							doWork(url, name, id, holder.btDownload,
									holder.tvProgress);
							ResConstant.currentGame.put("name", name);
						} else {
							Toast.makeText(AllGameActivity.this,
									"手机网络3G下载设置为关off状态", Toast.LENGTH_SHORT)
									.show();
							holder.btDownload
									.setBackgroundResource(R.drawable.allgame_install);
							holder.btDownload.setClickable(true);
							holder.tvProgress.setVisibility(View.GONE);
						}
					}
				}
			});
			return view;
		}
	}

	private class MyItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowId) {
			// Refresh stops before leaving; onRestart and onResume start it again if downloads are
			// still queued.
			if (progressTimer != null) {
				progressTimer.shutdown();
			}

			Intent intent = new Intent(AllGameActivity.this,
					GameInfoActivity.class);
			String id = list.get(position).getId();
			intent.putExtra("id", id);
			intent.putExtra("ename", list.get(position).getEname());
			startActivity(intent);
			overridePendingTransition(R.anim.push_forward_in,
					R.anim.push_forward_out);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// Touch down or move stops the automatic refresh; lifting the finger starts it again.
		case MotionEvent.ACTION_DOWN:
			if (progressTimer != null) {
				progressTimer.shutdown();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (progressTimer != null) {
				progressTimer.shutdown();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Unlike the down and move cases, this starts a scheduler only when none is running,
			// and it does so whether or not any download is queued.
			if (progressTimer == null || progressTimer.isShutdown()) {
				startProgressTimer();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {// 暂停滚动
		// Stops further repaint posts so no message 7 arrives after the activity is gone, then
		// releases the cache helper.
		if (progressTimer != null) {
			progressTimer.shutdown();
		}
		if (cacheDB != null) {
			cacheDB.DestroyDB();
		}
		super.onDestroy();
	}
}
