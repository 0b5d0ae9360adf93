/*
 * Shows the details screen for one game, picked by the "id" extra of the launching intent. It
 * renders cached JSON first, then refetches on a background thread when the presenter says an
 * update is due. Background work talks to the UI only by posting what-codes to the handler, whose
 * code 0 runs setAdapter to fill the views. Download state is shared with other code through
 * static collections in ResConstant, which doWork adds to and setAdapter reads. onCreate must run
 * init before initcache and binddata, because init reads the id that the cache url is built from.
 */
package com.lorbelix.newdjgtx.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.bean.BroadcastBean;
import com.lorbelix.newdjgtx.bean.DownLoadGameBean;
import com.lorbelix.newdjgtx.bean.DownloadFile;
import com.lorbelix.newdjgtx.bean.GameInfoBean;
import com.lorbelix.newdjgtx.bean.GameInfosBean;
import com.lorbelix.newdjgtx.bean.PushGameBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.HttpDownloader;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.util.MxgsaTagHandler;
import com.lorbelix.newdjgtx.widget.CycleListWidget;
import com.lorbelix.newdjgtx.widget.HorizontalListView;
import com.lorbelix.newdjgtx.widget.ScrollViewWidget;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Related games can be tapped to reload this same screen in place with another game id, so the
 * fields describe whichever game is showing now.
 */
public class GameInfoActivity extends BaseActivity {

	protected static final String Tag = "GameInfoActivity";
	private GTVApplication app;
	private Presenter presenter = null;
	private TitleWidget title;
	private List<GameInfosBean> list;

	private Map<String, DownloadFile> fileMap;
	/**
	 * Static so that the static addItem can forward to it without an activity instance.
	 */
	private static CycleListWidget gamelist;
	public Button addMore;

	private ImageView iv_gameinfo; // 游戏icon
	private TextView tv_gamename; // 游戏名称
	private TextView tv_author; // 开发
	private TextView tv_size; // 大小
	private TextView tv_type; // 类型
	private TextView tv_progress; // 下载进度
	private DBHelper mHelper;
	private SQLiteDatabase db;
	private Button btDownload, btStart; // 下载按钮
	private HttpDownloader downloader;
	private File downLoadFile;

	private CacheDBUtil cacheDB;
	private JsonParser jsonParser;
	/**
	 * Cache key built from the current id in initcache, and also passed to presenter.isUpdate to
	 * decide whether a network fetch is needed.
	 */
	private String url; // 缓存数据的地址
	private JSONObject cachedJson;
	private int num; // 在存数库中查到相同url的记录数量
	private ScrollViewWidget scrollView2;
	private LinearLayout ll_jiazai;
	private TextView tvjiazai;
	/**
	 * Starts as the intent extra and is replaced when a related game is tapped.
	 */
	private String id;
	private TextView tv_title;
	private TextView tv_content;
	private LinearLayout ll_setimg;
	private TextView tv_game_intro; // 游戏介绍
	private LinearLayout llpgamelist;
	private List<PushGameBean> plist;
	private ListView pgamelvlist;
	private RelativeLayout ll_pushgame;

	/**
	 * Download task of the shown game, found in ResConstant.gmapTask by setAdapter; message 7
	 * reads its percentage text.
	 */
	private DownLoadGameBean gBean;
	/**
	 * Single-thread scheduler that posts message 7 each second; once shut down it cannot be
	 * reused, so callers create a new one when it is null or shut down.
	 */
	private ScheduledExecutorService progressTimer;

	protected GameInfoBean gameinfo;
	private HorizontalListView pgamelist;
	private Intent intent;

	private String ename;
	private String sdcardString;

	protected BroadcastBean broadcast;

	private boolean isInstalled = false;
	private boolean isChecked = false;

	public String getEname() {
		return ename;
	}

	public void setEname(String ename) {
		this.ename = ename;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The four setup calls run in order on the main thread: views and id, then cached data, then
	 * the background refresh, then the download button listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gameinfo);

		app = (GTVApplication) getApplication();
		presenter = Presenter.sharePresenter();
		intent = getIntent();
		init();
		initcache();
		binddata();
		initListener();
	}

	/**
	 * 缓存数据，数据处理
	 */
	private void initcache() {
		cacheDB = new CacheDBUtil(this);
		jsonParser = JsonParser.getJsonParserInterface();
		// Builds the url from the current id, so id must already be set by init or by a
		// related-game click.
		url = presenter.setNetWorkUrl(this, "game_info", id, "id");
		// A count above zero means a cached JSON record exists for this url; the save flag is set
		// false in that case and true when nothing is cached yet.
		num = cacheDB.SelectItemNum(url);
		if (num>0) {
			cacheDB.setSave(false);
			String content = cacheDB.SelectItemContent(url);
			cachedJson = jsonParser.getJsonObjectForString(content);// 把数据库取出的json字符创，转换成json对象
			if (cachedJson != null) {
				// 把json对象解析成对象list
				list = (List<GameInfosBean>) jsonParser.ParseJsonString(JsonParser.GAMEINFO, cachedJson);
				if (list.size() > 0) {
					// Posting code 0 makes the handler call setAdapter, and only when the parsed
					// list has at least one element.
					handler.sendEmptyMessage(0);
				}
			}
		}else {
			cacheDB.setSave(true);
		}
		
	}

	/**
	 * Built with the no-argument constructor while the activity is created, so messages run on the
	 * main thread, where views may be touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Codes: 0 renders data, 1 means no data, 2 shows the loading view, 3 means a network
			// error, and 7 refreshes progress from gBean. Codes 4 and 5 get their target view from
			// msg.obj; doWork hands this handler, with the button and progress view, to downGame.
			switch (msg.what) {
			case 0:
				ll_jiazai.setVisibility(View.GONE); // 加载view为不可见
				btDownload.setVisibility(View.VISIBLE);
				setAdapter();
				break;

			case 1:
				ll_jiazai.setVisibility(View.GONE);
				btDownload.setVisibility(View.GONE);
				btStart.setVisibility(View.GONE);
				Toast.makeText(GameInfoActivity.this, "没有更多数据",	Toast.LENGTH_SHORT).show();
				break;

			case 2:
				ll_jiazai.setVisibility(View.VISIBLE);
				btDownload.setVisibility(View.GONE); //按钮不可见
				btStart.setVisibility(View.GONE);
				break;

			case 3:
				ll_jiazai.setVisibility(View.GONE);
				btDownload.setVisibility(View.GONE);
				btStart.setVisibility(View.GONE);
				Toast.makeText(GameInfoActivity.this, " 网络连接失败", Toast.LENGTH_SHORT).show();
				break;

			case 4:
				// Turns the given button into the installed state and stops it from taking clicks.
				Button btload = (Button) msg.obj;
				btload.setBackgroundResource(R.drawable.gameinfo_installed);
				btload.setClickable(false);
				break;

			case 5:
				String progress = msg.getData().getString("progress");
				TextView tvprogress = (TextView) msg.obj;
				tvprogress.setVisibility(View.VISIBLE);
				tvprogress.setHint(progress);
				// At exactly "100%" the progress view is hidden again right after being set.
				if ("100%".equals(progress)) {
					tvprogress.setVisibility(View.GONE);
				}
				break;

			case 7:
				if (gBean != null) {
					tv_progress.setHint(gBean.getNumString());
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 开启定时器
	 */
	private void startProgressTimer() {
		// Starts with zero delay and repeats every second on its own thread, so each call makes a
		// separate executor; callers check first that none is running.
		progressTimer = Executors
				.newSingleThreadScheduledExecutor();
		// 每1秒刷新一次下载进度
		progressTimer.scheduleAtFixedRate(new ProgressRefreshTask(), 0, 1,
				TimeUnit.SECONDS);
	}
	
	/**
	 * 设置界面上的数据
	 */
	protected void setAdapter() {
		// 把解析处理好的对象赋值给本地对象
		gameinfo = list.get(0).getGameinfo();
		// Reads only the first element of list, which becomes gameinfo for the listeners and for
		// doWork.
		iv_gameinfo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		GTVApplication.mImageLoader.displayImage(gameinfo.getSmallimg(), iv_gameinfo, GTVApplication.mOptions);
		tv_gamename.setText(gameinfo.getName());
		tv_author.setText("开发： " + gameinfo.getAuthor());
		tv_size.setText("大小： " + gameinfo.getSize());
		tv_type.setText("类型： " + gameinfo.getType());
		tv_progress.setVisibility(View.GONE);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		
		//根据数据的 长度 生成对于数量的 view ，添加到 linearlayout里
		ll_setimg.removeAllViews();
		// Each screenshot takes about a third of the screen width. For example, width 1080 at
		// density 3: dip2px(10)=30, (1080-30)/3-30=320 px wide and 320*4/3=426 px high, plus 15 px
		// margins on each side.
		for (int i = 0; i < gameinfo.getSetimg().length; i++) {
			ImageView iv = new ImageView(this);
			//设置游戏精彩宽高
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					(width - dip2px(10)) / 3 - dip2px(10),
					((width - dip2px(10)) / 3 - dip2px(10)) * 4 / 3);
			lp.setMargins(dip2px(5), dip2px(5), dip2px(5), dip2px(5));
			iv.setLayoutParams(lp);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			GTVApplication.mImageLoader.displayImage(gameinfo.getSetimg()[i], iv, GTVApplication.mOptions);
			// Copied to a final local so the click listener opens the detail screen at the tapped
			// screenshot.
			final int position = i;
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//点击查看 获取传递改的图片
					String[] url = gameinfo.getSetimg();
					Intent intent = new Intent(GameInfoActivity.this,
							GamePicDetailActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("position", position);
					startActivity(intent);
					GameInfoActivity.this.overridePendingTransition(R.anim.push_forward_in,
							R.anim.push_forward_out);
				}
			});
			ll_setimg.addView(iv);
		}
		Log.e(Tag, "getSetimg  =" + gameinfo.getSetimg().length);
		setEname(gameinfo.getEname());
		Log.e(Tag, "ename = " + ename);

		// An installed game shows btStart, which launches the app by package name. Otherwise the
		// button state depends on whether the download url is already queued.
		boolean installed = downloader.isAPKInstalled(ename); // 已经安装返回 true，否则
															// 返回fasle
		if (installed) {
			btStart.setVisibility(View.VISIBLE);
			btDownload.setVisibility(View.GONE);
			btStart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					downloader.startAppByPackageName(ename);
				}
			});
			tv_progress.setVisibility(View.GONE);

		} else {
			btDownload.setBackgroundResource(R.drawable.gameinfo_install);
			btStart.setVisibility(View.GONE);
			btDownload.setVisibility(View.VISIBLE);
			tv_progress.setVisibility(View.GONE);
			// A non-matching queued url resets the button to "install". A match switches it to
			// "installing" and breaks, so the state of the matching entry wins. With an empty
			// queue the install state set above stays.
			for (String urlString : ResConstant.listgameUrl) {

				String url = gameinfo.getDownload();
				Log.e(Tag, "urlString=" + urlString);
				Log.e(Tag, "url=" + url);
				if (url.equalsIgnoreCase(urlString)) {
					tv_progress.setVisibility(View.VISIBLE);
					btDownload.setBackgroundResource(R.drawable.gameinfo_installing);
					btStart.setVisibility(View.GONE);
					btDownload.setVisibility(View.VISIBLE);

					// Looked up with the stored key urlString and not the download url, because
					// the match above ignores case while the map key must be exact.
					gBean = ResConstant.gmapTask.get(urlString);

					Log.e(Tag, "isDownLoad = " + gBean.isDownLoad());

					if (gBean.isDownLoad()) {
						// A timer is started only for an active download with none running, which
						// stops two executors from posting refreshes.
						if (progressTimer == null || progressTimer.isShutdown()) { // 判断是否有进程了
							startProgressTimer();
						}
						// At 99% or 100% the progress text is hidden even though the timer keeps
						// running.
						if ("100%".equals(gBean.getNumString())
								|| "99%".equals(gBean.getNumString())) {
							tv_progress.setVisibility(View.GONE);
						}
					} else {
						// A paused or stopped task needs no refresh, so the timer is stopped.
						if (progressTimer != null) { // 判断是否有进程了
							progressTimer.shutdown();
						}
					}

					// Shows the last known percentage at once instead of waiting for the first
					// timer tick.
					tv_progress.setHint(gBean.getNumString());
					break;
				}else {
					btDownload.setBackgroundResource(R.drawable.gameinfo_install);
					btStart.setVisibility(View.GONE);
					btDownload.setVisibility(View.VISIBLE);
					tv_progress.setVisibility(View.GONE);
				}
			}
		}
		
		broadcast = list.get(0).getBroadcast();
		tv_title.setText("广播： " + broadcast.getTitle());
		// The tag handler is given for HTML tags that Html.fromHtml does not render itself; no
		// image getter is passed.
		tv_content.setText(Html.fromHtml(broadcast.getContent(), null,
				new MxgsaTagHandler(this)));
		
		tv_game_intro.setText("游戏介绍： "+Html.fromHtml(gameinfo.getComment(), null,
				new MxgsaTagHandler(this)));
		Log.e(Tag, "tv_game_intro = " + gameinfo.getComment());
		
		plist = list.get(0).getGamelist();
		
		//根据数据的 长度 生成对于数量的 view ，添加到 linearlayout里
		llpgamelist.removeAllViews();
		// Each related game becomes a vertical column holding a 60dp square icon over a 60x14dp
		// label.
		for (int i = 0; i < plist.size(); i++) {
			LinearLayout linearLayout = new LinearLayout(this);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2.setMargins(dip2px(5), dip2px(5), dip2px(5), dip2px(5));
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.setLayoutParams(lp2);
			
			ImageView iv = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					CommonUtil.dip2px(this, 60),
					CommonUtil.dip2px(this, 60));
			lp.setMargins(0, dip2px(5), 0, dip2px(5));
			iv.setLayoutParams(lp);
			
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			GTVApplication.mImageLoader.displayImage(plist.get(i).getSmallImg(), iv, GTVApplication.mOptions);
			
			TextView tv=new TextView(this);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
					CommonUtil.dip2px(this, 60),
					CommonUtil.dip2px(this, 14));
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setLayoutParams(lp1);
			
			tv.setText(plist.get(i).getName());
			tv.setTextSize(12);
			tv.setTextColor(Color.BLACK);
			linearLayout.addView(iv);
			linearLayout.addView(tv);
			llpgamelist.addView(linearLayout);
			
			final String gameEname = plist.get(i).getEname();
			final String gameId = plist.get(i).getId();
			// Tapping reloads this screen in place. id and ename are set before initcache so that
			// the new url is built from the new id, and binddata then refreshes it.
			linearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tv_progress.setVisibility(View.GONE);
					id = gameId;
					setEname(gameEname);
					initcache();
					binddata();
				}
			});
		}

	}

	private void initListener() {
		// The button is made unclickable at once, and becomes clickable again in this listener
		// only when the mobile-network download setting is off.
		btDownload.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SdCardPath") @Override
			public void onClick(View v) {
				btDownload.setBackgroundResource(R.drawable.gameinfo_installing);
				btStart.setVisibility(View.GONE);
				btDownload.setVisibility(View.VISIBLE);
				tv_progress.setVisibility(View.VISIBLE);
				btDownload.setClickable(false); // 下载是不可点击，防止重复下载
				final String url = gameinfo.getDownload();
				final String name = gameinfo.getName();
				final String id = gameinfo.getId();
				// On wifi the download starts directly. On a mobile network it starts only if the
				// app's "download without wifi" setting is on; otherwise a toast explains why
				// nothing happened and the button goes back to "install".
				if (CommonUtil.checkwifi(GameInfoActivity.this)) { // 有wifi
					Log.e("----->", "现在时wifi状态");
					StatService.onEvent(GameInfoActivity.this, "downloadgame", "下载apk：" +gameinfo.getName(), 1);
					doWork(url, name, id, btDownload, tv_progress);
					// Records the name of the game most recently sent to download in the shared
					// map.
					ResConstant.currentGame.put("name", name);
				} else {
					// 判断是否开启在非wifi情况下看视频
					Log.e("----->", "现在没连接wifi");
					if (app.isSettingDownload()) { // 在非wifi情况下看视频
						StatService.onEvent(GameInfoActivity.this, "downloadVideo", "下载视频：" +name, 1);
						doWork(url, name, id, btDownload, tv_progress);
						ResConstant.currentGame.put("name", name);
					} else {
						Toast.makeText(GameInfoActivity.this,
								"手机网络下载视频设置为关off状态", Toast.LENGTH_SHORT)
								.show();
						btDownload.setBackgroundResource(R.drawable.gameinfo_install);
						btDownload.setClickable(true);
						tv_progress.setVisibility(View.GONE);
					}
				}
			}
		});

	}
	
	/**
	 * 绑定数据
	 */
	@SuppressWarnings("deprecation")
	private void binddata() {
		// Runs off the main thread. When isUpdate is false nothing is posted, so the screen keeps
		// whatever initcache rendered from the cache.
		new Thread() {
			public void run() {
				try {
					// 判断是否需要更新，isUpdate为true 则需要更新反之不用
					ResConstant.isUpdate = presenter
							.isUpdate(GameInfoActivity.this, cacheDB,
									ResConstant.updateinterface, url);
					if (ResConstant.isUpdate) {
						// Shows the loading view and hides both buttons before the network fetch.
						handler.sendEmptyMessage(2);
						// 如果需要更新调用presenter的解析方法
						list = (List<GameInfosBean>) presenter.SelectAction(
								GameInfoActivity.this, 1,
								id, "gameinfo");
						// A null result posts code 1 and a thrown exception posts code 3. Either
						// way the buttons are hidden and a toast is shown.
						if (list != null) {
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					}

				} catch (Exception e) {
					// 发送错误提示消息
					handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/**
	 * 初始化本gameinfoactivity
	 */
	private void init() {
		mHelper = new DBHelper(this);
		// This writable database is the one doWork inserts queued downloads into.
		db = mHelper.getWritableDatabase();
		downloader = new HttpDownloader(this);

		ll_jiazai = (LinearLayout) findViewById(R.id.ll_jiazai);
		ll_pushgame = (RelativeLayout) findViewById(R.id.ll_pushgame);
		scrollView2 = (ScrollViewWidget) findViewById(R.id.scrollView2);
		scrollView2.setVerticalScrollBarEnabled(false);

		title = (TitleWidget) findViewById(R.id.myTitle);
		title.setTitleText("游戏详情");
		iv_gameinfo = (ImageView) findViewById(R.id.iv_gameinfo);
		tv_gamename = (TextView) findViewById(R.id.tv_gamename);
		tv_author = (TextView) findViewById(R.id.tv_author);
		tv_size = (TextView) findViewById(R.id.tv_size);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_progress = (TextView) findViewById(R.id.tv_progress);
		btDownload = (Button) findViewById(R.id.bt_load1);
		btStart = (Button) findViewById(R.id.bt_load2);
		ll_setimg = (LinearLayout) findViewById(R.id.ll_setimg);
		tv_title = (TextView) findViewById(R.id.tv_broadcast_title);
		tv_content = (TextView) findViewById(R.id.tv_broadcast_content);
		tv_game_intro= (TextView) findViewById(R.id.tv_game_intro);
		llpgamelist = (LinearLayout) findViewById(R.id.ll_pgamelist);

		// Read last, after the views, and used by initcache to build the cache url.
		id = intent.getStringExtra("id");

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Forwards to the static gamelist, so the widget must be set before this is called.
	 */
	public static void addItem(String id, String name, String eName,
			String smallImg, String bigImg, String type, String size) {
		gamelist.addGameItem(id, name, eName, smallImg, bigImg, type, size);
	}

	/**
	 * 判断是否下载游戏
	 * 
	 * @param url
	 *            下载地址
	 * @param name
	 *            游戏名
	 * @param id
	 *            游戏id
	 * @param bt
	 *            改变按钮状态
	 * @param tv_progress
	 *            下载进度
	 */
	public void doWork(String url, String name, String id, Button bt,
			TextView tv_progress) {
		// Set true if the url is already queued or the apk has already finished downloading; a new
		// task is started only when both checks fail.
		boolean isHas = false;// 默认未下载

		for (String urlString : ResConstant.listgameUrl) {
			Log.e(Tag, "urlString=" + urlString);
			if (url.equalsIgnoreCase(urlString)) {

				Toast.makeText(GameInfoActivity.this, "已存在下载列表",
						Toast.LENGTH_SHORT).show();
				Log.e(Tag,
						"ResConstant.listgameUrl.size()="
								+ ResConstant.listgameUrl.size());
				Log.e(Tag, "ResConstant.ghasDownListUrl.size()="
						+ ResConstant.ghasDownListUrl.size());
				isHas = true;
				break;
			}
		}
		// For example, the name "Foo" gives the path <external storage>/game/Foo.apk; it is
		// compared with the list of finished downloads.
		String filePath = Environment.getExternalStorageDirectory()
				+ "/game/" + name + ".apk";
		Log.e("Tag", "FileStr = " + filePath);

		for (String urlString : ResConstant.ghasDownListUrl) {
			Log.e(Tag, "urlString1=" + urlString);
			if (urlString.equalsIgnoreCase(filePath)) {
				Toast.makeText(GameInfoActivity.this, "游戏已下载完成",
						Toast.LENGTH_SHORT).show();
				isHas = true;
				// A finished download is handed to the downloader to open instead of being
				// downloaded again.
				downloader.openFile(new File(filePath));
				break;
			}
		}
		if (!isHas) {
			Toast.makeText(GameInfoActivity.this, "已加入下载列表",
					Toast.LENGTH_SHORT).show();
			// 存入本地数据库，用于 下载列表的缓存
			String sql = "INSERT INTO nodownload(name, fileurl)values(?,?)";
			// The row in the nodownload table caches the download list; the url is also added to
			// the in-memory queue that setAdapter searches.
			db.execSQL(sql, new Object[] { name, url });
			ResConstant.listgameUrl.add(url);
			DownLoadGameBean bean = new DownLoadGameBean(app,
					GameInfoActivity.this, url, name, id, downloader, false);
			Log.e("----->", "apk name is " + name);
			bean.setDownLoad(true);
			// 传递 新的handler进去，防止线程中的 handler 取得tvprogress 和btbt
			bean.downGame(url, handler, bt, tv_progress);
			// Registered under the same url that was added to listgameUrl, so setAdapter can find
			// this task when the screen is shown again.
			ResConstant.gmapTask.put(url, bean);
		}
	}

	// 设置适配器
	private class MyAdapter extends BaseAdapter {

		/**
		 * Item count is the size of plist, the related games of the current data.
		 */
		@Override
		public int getCount() {
			Log.e(Tag, "plist = " + plist.size());
			return plist.size();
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
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when no recycled view is passed in; a recycled row gets its
			// holder back from the view tag.
			if (view == null) {
				view = LayoutInflater.from(GameInfoActivity.this).inflate(
						R.layout.listitem_gamelist, null);

				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.iv_gameinfo);
				holder.gamename = (TextView) view.findViewById(R.id.tv_gamename);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			GTVApplication.mImageLoader.displayImage(plist.get(position).getSmallImg(), holder.icon, GTVApplication.mOptions);
			holder.gamename.setText(plist.get(position).getName());

			return view;
		}

	}

	private class OnMyClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
		}
	}

	// 游戏图片的监听
	private class MyImgItemClick implements AdapterView.OnItemClickListener {

		/**
		 * Opens the picture detail screen with all screenshot urls and the tapped position, as the
		 * screenshot clicks in setAdapter do.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.e(Tag, "被点了");

			String[] url = gameinfo.getSetimg();
			Intent intent = new Intent(GameInfoActivity.this,
					GamePicDetailActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("position", position);
			startActivity(intent);
			GameInfoActivity.this.overridePendingTransition(R.anim.push_forward_in,
					R.anim.push_forward_out);

		}
	}

	// 点击条目执行
	private class MyItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowId) {
			Log.e(Tag, "被点了");
			// Changes ename and fetches the tapped game's id. Only a non-empty result posts code 0
			// to render it.
			ename = plist.get(position).getEname();
			final String id =  plist.get(position).getId();
			new Thread() {
				public void run() {
					try {
						// 判断是否需要更新，isUpdate为true 则需要更新反之不用
						ResConstant.isUpdate = presenter
								.isUpdate(GameInfoActivity.this, cacheDB,
										ResConstant.updateinterface, url);
						if (ResConstant.isUpdate) {
							handler.sendEmptyMessage(2);
							// 如果需要更新调用presenter的解析方法
							list = (List<GameInfosBean>) presenter.SelectAction(
									GameInfoActivity.this, 1,
									id, "gameinfo");
							if (list.size() > 0) {
								handler.sendEmptyMessage(0);
							}
						}

					} catch (Exception e) {
					}
				}
			}.start();
		}

	}

	/**
	 * Holds the icon and name views of one recycled row so getView avoids repeated findViewById
	 * calls.
	 */
	class ViewHolder {
		ImageView icon;
		TextView gamename;
	}
	
	/**
	 * dp转换px
	 * 
	 * @param dip
	 * @return
	 */
	public int dip2px(float dip) {
		float density = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 5dp at density
		// 1.5 gives 7.5+0.5=8 px, and 10dp at density 2 gives 20.5, which becomes 20 px.
		return (int) (dip * density + 0.5f);
	}

	/**
	 * 定时器的任务
	 */
	private class ProgressRefreshTask implements Runnable {

		@Override
		public void run() {
			// Runs on the timer thread and only posts code 7. The handler reads gBean and updates
			// the view on the main thread.
			synchronized (tv_progress) {
				// 刷新下载进度
				handler.sendEmptyMessage(7);
			}
		}
	}

	/**
	 * 当前onTouch事件
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This method gets only touches that the child views did not consume.
		switch (event.getAction()) {
		// Pressing or moving stops the progress timer. Lifting the finger starts a timer when none
		// is running.
		case MotionEvent.ACTION_DOWN:// 当屏幕被按下
			if (progressTimer != null)
				progressTimer.shutdown();
			break;

		case MotionEvent.ACTION_UP: // 抬起事件
			// Lifting the finger starts a timer even when no download is showing; code 7 then does
			// nothing while gBean is null.
			if (progressTimer == null || progressTimer.isShutdown()) {
				startProgressTimer();
			}
			break;
		case MotionEvent.ACTION_MOVE:// 移动执行
			if (progressTimer != null)
				progressTimer.shutdown();

			break;

		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Stops the timer so it posts no more messages after the activity is gone, then closes the
	 * cache database.
	 */
	@Override
	protected void onDestroy() {
		//关闭定时器
		if (progressTimer != null) {
			progressTimer.shutdown();
		}
		//结束数据库
		if (cacheDB!=null) {
			cacheDB.DestroyDB();
		}

		super.onDestroy();

	}

}
