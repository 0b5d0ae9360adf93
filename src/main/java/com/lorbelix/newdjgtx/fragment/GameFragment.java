/*
 * Shows the game tab: a looping focus-picture carousel, a live-schedule card and a grid of pushed
 * games, each with a download or launch button. onActivityCreated binds views, replays cached JSON
 * for the schedule and game URLs when both are cached, then starts a worker thread that checks for
 * updates and fetches the game list. Worker threads and timers reach the views only by sending
 * codes to the handler. Two scheduled executors share the fragment's state: one advances
 * currentItem every 5 seconds, the other redraws the grid every 2 seconds while
 * ResConstant.listgameUrl has entries. doWork queues a download by writing a nodownload row and
 * adding entries to ResConstant.listgameUrl and ResConstant.gmapTask, which the grid rows later
 * read to show progress.
 */
package com.lorbelix.newdjgtx.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.activity.AllGameActivity;
import com.lorbelix.newdjgtx.activity.GameInfoActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.bean.DownLoadGameBean;
import com.lorbelix.newdjgtx.bean.FocusPicBean;
import com.lorbelix.newdjgtx.bean.GameBean;
import com.lorbelix.newdjgtx.bean.GamingBean;
import com.lorbelix.newdjgtx.bean.PushGameBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.HttpDownloader;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.util.M3UParser;
import com.lorbelix.newdjgtx.widget.MyGridView;
import com.lorbelix.newdjgtx.widget.ScrollViewWidget;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 游戏模块
 */
public class GameFragment extends Fragment {
	public static final String Tag = "GameFragment";
	private ViewGroup mView;
	private ViewPager viewPager;
	/**
	 * Holds the five page indicators vi_dot0 to vi_dot4 in page order; setAdapter hides the ones
	 * beyond the number of focus pictures, and onPageSelected highlights one by index.
	 */
	private List<View> dots = new ArrayList<View>();
	private List<ImageView> imageViews;
	private List<GameBean> gameList = null;
	protected List<PushGameBean> pList;
	/**
	 * Static and rebuilt empty by initView; addGamingItem inserts at index 0 and addItem reads
	 * only index 0, so the most recently added schedule entry is the one shown.
	 */
	private static List<Map<String, Object>> gaminglist = null;
	private RelativeLayout addMore, rl_vp;
	private static ImageView emcee1, emcee2;
	private static TextView gamingName, date, tvcontent;
	private MyGridView gvGameList;
	protected DownLoadGameBean gBean;
	/**
	 * Page count reported by MyAdapter; pages map onto fList by position modulo its size, so a few
	 * pictures repeat across 2000 pages and the carousel appears to loop.
	 */
	public static final int LOOPCOUNT = 2000;
	DBHelper mHelper = null;
	SQLiteDatabase db = null;
	private List<FocusPicBean> fList;
	private TitleWidget title;
	private ScrollViewWidget scrollView, mScrollView;
	public static GTVApplication app;
	private File downLoadFile;
	private HttpDownloader downloader;
	protected String urlString;
	private String eName;
	private int isChecked;
	protected TextView tvprogress;
	/**
	 * scheduledExecutorService drives the carousel (startCarousel, ScrollTask); progressTimer
	 * drives grid redraws while downloads are listed (startProgressTimer, ProgressRefreshTask).
	 */
	private ScheduledExecutorService scheduledExecutorService,
			progressTimer;
	private CacheDBUtil cacheDB;
	/**
	 * Row counts in the cache database for gamingUrl and gameUrl; both must be above zero for
	 * initcache to replay cached content.
	 */
	private int gamingCacheNum, gameCacheNum;
	private Presenter presenter;
	private LinearLayout mcolumn;
	private Button titleSearch;
	private String[] titles;
	private String sdcardString, url, gamingUrl, gameUrl;
	private JSONObject jsonObject;
	private JsonParser jsonParser;
	private String progress;
	private GAdapter gAdapter;
	private Boolean isInstalled = false;
	/**
	 * Carousel page index: ScrollTask increments it, onPageSelected overwrites it with the page
	 * actually shown, and onResume resets it to 1000, half of LOOPCOUNT.
	 */
	public int currentItem = 1000;
	SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(Tag, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		// Only the carousel stops here; progressTimer keeps running until the fragment is hidden
		// or stopped.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		Log.e(Tag, "onPause");
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.e(Tag, hidden + "");
		// Hidden stops both timers; shown restarts the carousel, reattaches the grid adapter so
		// rows redraw, and restarts the progress timer only if any download URL is listed.
		if (hidden) {
			if (scheduledExecutorService != null) {
				scheduledExecutorService.shutdown();

			}
			if (progressTimer != null) {
				progressTimer.shutdown();

			}
		} else {
			startCarousel();

			if (gAdapter != null && gvGameList != null) {
				Log.e(Tag, "1");
				gvGameList.setAdapter(gAdapter);		
				gAdapter.notifyDataSetChanged();
			}
			// Shuts down any running timer before startProgressTimer, because startProgressTimer
			// replaces the field without shutting the old executor down.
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
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		if (gAdapter != null && gvGameList != null) {
			Log.e(Tag, "1");
			gvGameList.setAdapter(gAdapter);		
			gAdapter.notifyDataSetChanged();
		}

		if (progressTimer != null) {
			progressTimer.shutdown();
		}

		// Same rule as onHiddenChanged: the progress timer runs only while ResConstant.listgameUrl
		// is non-empty, so with no queued downloads the grid is not redrawn on a timer.
		if (ResConstant.listgameUrl.size() != 0) {
			if (progressTimer != null) {
				progressTimer.shutdown();
			}
			startProgressTimer();
			Log.e(Tag, "服务开启了");

		} else {
			if (progressTimer != null) {
				progressTimer.shutdown();
			}

		}
		currentItem = 1000;
		Log.e(Tag, "onResume");
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e(Tag, "onCreateView");
		// Clears the children of the previously inflated root before inflating a new one, for when
		// the view is recreated.
		if (mView != null) {
			mView.removeAllViewsInLayout();
		}
		mView = (ViewGroup) inflater.inflate(R.layout.fragment_game, container,
				false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters: initView creates presenter and cacheDB, which initcache needs; initcache
		// sets gamingUrl and gameUrl, which the initValidata thread reads; initListener needs the
		// views bound by initView.
		initView();
		initcache();
		initValidata();
		initListener();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		// Both fields are set to null so later null checks treat the timers as gone, and OnMyTouch
		// can restart the carousel on touch up.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		scheduledExecutorService = null;
		if (progressTimer != null) {
			progressTimer.shutdown();
			progressTimer = null;
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		scheduledExecutorService = null;
		if (progressTimer != null) {
			progressTimer.shutdown();
			progressTimer = null;
		}
		// Also releases the cache database opened through CacheDBUtil.
		if (cacheDB != null)
			cacheDB.DestroyDB();

		super.onDestroy();
	}

	private void initcache() {
		jsonParser = JsonParser.getJsonParserInterface();
		// The two URLs serve both as cache keys and as the targets initValidata checks for
		// updates.
		gamingUrl = presenter.setNetWorkUrl(getActivity(), "gaming", null, null);
		gameUrl = presenter.setNetWorkUrl(getActivity(), "Ggame", null, null);
		gamingCacheNum = cacheDB.SelectItemNum(gamingUrl);
		gameCacheNum = cacheDB.SelectItemNum(gameUrl);
		// Cache is replayed only when both URLs have rows. Example: gamingCacheNum 3 and
		// gameCacheNum 0 skips the replay and sets saving on, so fresh responses get stored.
		if (gamingCacheNum > 0 && gameCacheNum > 0) {
			cacheDB.setSave(false);
			// 直播赛程
			String content1 = cacheDB.SelectItemContent(gamingUrl);
			jsonObject = jsonParser.getJsonObjectForString(content1);
			if (jsonObject != null) {
				@SuppressWarnings("unchecked")
				List<GamingBean> list1 = (List<GamingBean>) jsonParser
						.ParseJsonString(JsonParser.GAMING, jsonObject);
				if (list1 != null) {
					// Only the first parsed schedule entry is used; it goes into gaminglist
					// through addGamingItem and is drawn when handler message 0 runs addItem.
					GamingBean bean = list1.get(0);
					addGamingItem(bean.getImg_emcee1(), bean.getImg_emcee2(),
							bean.getName_game(), bean.getDaate(),
							bean.getStart_time(), bean.getEnd_time(),
							bean.getContent());
				}
			}
			// 游戏
			String content2 = cacheDB.SelectItemContent(gameUrl);
			jsonObject = jsonParser.getJsonObjectForString(content2);
			if (jsonObject != null) {
				@SuppressWarnings("unchecked")
				List<GameBean> gameList = (List<GameBean>) jsonParser
						.ParseJsonString(JsonParser.GAMECENTER, jsonObject);
				if (gameList != null) {
					// This local gameList hides the field of the same name; only fList and pList
					// carry the cached result forward. Message 0 is posted only when both are
					// present, because setAdapter reads both.
					fList = gameList.get(0).getFocusPic();
					pList = gameList.get(0).getPushGame();		
					if (fList != null && pList != null) {
						handler.sendEmptyMessage(0);
					}
				}
			}

		} else {
			// No complete cache, so the cache utility is told to save what later loads fetch.
			cacheDB.setSave(true);
		}
	}

	private void initView() {
		downloader = new HttpDownloader(getActivity());
		app = (GTVApplication) getActivity().getApplication();
		cacheDB = new CacheDBUtil(getActivity());
		mHelper = new DBHelper(getActivity());
		db = mHelper.getWritableDatabase();
		gaminglist = new ArrayList<Map<String, Object>>();
		presenter = Presenter.sharePresenter();
		imageViews = new ArrayList<ImageView>();
		scrollView = (ScrollViewWidget) mView.findViewById(R.id.scrollView2);
		viewPager = (ViewPager) mView.findViewById(R.id.pager1);
		rl_vp = (RelativeLayout) mView.findViewById(R.id.rl_vp);
		// 图片滚动条的宽高比例为8:3
		LayoutParams lp = new LayoutParams(CommonUtil.getScreenWidth(getActivity())
				- 10, CommonUtil.getScreenWidth(getActivity()) * 3 / 8);
		// The carousel box is the screen width minus 10 px, with height three eighths of the width
		// and 5 dp margins. Example: a 1080 px screen gives 1070 by 405 px.
		lp.setMargins(CommonUtil.dip2px(getActivity(), 5), CommonUtil.dip2px(getActivity(), 5), CommonUtil.dip2px(getActivity(), 5), CommonUtil.dip2px(getActivity(), 5));		
		rl_vp.setLayoutParams(lp);		
		// The dots are added in index order so that dots.get(i) matches picture i in setAdapter
		// and onPageSelected.
		dots.add(mView.findViewById(R.id.vi_dot0));
		dots.add(mView.findViewById(R.id.vi_dot1));
		dots.add(mView.findViewById(R.id.vi_dot2));
		dots.add(mView.findViewById(R.id.vi_dot3));
		dots.add(mView.findViewById(R.id.vi_dot4));
		// 直播赛程
		emcee1 = (ImageView) mView.findViewById(R.id.iv_emcee1);
		emcee2 = (ImageView) mView.findViewById(R.id.iv_emcee2);
		gamingName = (TextView) mView.findViewById(R.id.tv_gamingName);
		date = (TextView) mView.findViewById(R.id.tv_date);
		tvcontent = (TextView) mView.findViewById(R.id.tv_content);

		addMore = (RelativeLayout) mView.findViewById(R.id.rl_column3);
		gvGameList = (MyGridView) mView.findViewById(R.id.gv_gamelist);
		LayoutParams lp4 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		gvGameList.setLayoutParams(lp4);
	}

	private void initValidata() {
		new Thread() {
			public void run() {
				try {
					// Runs off the UI thread, so results reach the views only through handler
					// messages.
					ResConstant.isUpdate = presenter.isUpdate(getActivity(),
							cacheDB, ResConstant.updateinterface, gamingUrl);

					// With ||, the game URL is checked only when the schedule URL reports no
					// update; when neither reports an update, nothing is sent and the cached
					// content from initcache stays on screen.
					if (ResConstant.isUpdate
							|| presenter.isUpdate(getActivity(), cacheDB,
									ResConstant.updateinterface, gameUrl)) {
						// 此处为有更新，可以刷新列表
						handler.sendEmptyMessage(8);
						gameList = (List<GameBean>) presenter.SelectAction(
								getActivity(), 1, null,
								"game");
						// Only the first GameBean supplies the focus pictures and pushed games; a
						// null or empty result throws here and lands in the catch, which posts
						// message 1.
						fList = gameList.get(0).getFocusPic();
						pList = gameList.get(0).getPushGame();
						Log.e(Tag, "pList= " + pList.size());
						if (fList != null && pList != null) {
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure in the check or fetch becomes the network-failure toast.
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * 初始化监听
	 */
	private void initListener() {
		addMore.setOnClickListener(new OnMyClick());
		viewPager.setOnTouchListener(new OnMyTouch());
		gvGameList.setOnItemClickListener(new OnMyItem());
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Message codes: 0 draws the schedule, carousel and grid; 1 is a network-failure
			// toast; 2 moves the pager; 3 is a download-failure toast; 4 marks a Button installed;
			// 5 and 6 show download progress; 7 redraws the grid.
			switch (msg.what) {
			// Senders post 0 only after checking that fList and pList are non-null, because
			// setAdapter reads both.
			case 0:
				addItem();
				setAdapter();
				startCarousel();
				Log.e("----->", "是否更新：" + ResConstant.isUpdate);

				break;
			case 1:
				try {
					if (getActivity() != null) {
						Toast.makeText(getActivity().getApplicationContext(),
								"网络连接失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {

					e.printStackTrace();
				}

				break;

			case 2:
				// ScrollTask runs on an executor thread, so the pager move is done here on the UI
				// thread.
				viewPager.setCurrentItem(currentItem);
				break;
			case 3:
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(),
							"程序下载失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 4: {
				// The sender must put the row's Button in msg.obj; it gets the installed
				// background and can no longer be clicked.
				Button btload = (Button) msg.obj;
				btload.setBackgroundResource(R.drawable.bt_installed);
				btload.setClickable(false);

			}
				break;
			case 5: {
				Bundle myData = msg.getData();
				// Expects "progress" and "urlString" in the data Bundle and the row's progress
				// TextView in msg.obj; the text goes into the hint, and the view is hidden once
				// the string is exactly "100%".
				progress = myData.getString("progress");
				urlString = myData.getString("urlString");
				gBean = ResConstant.gmapTask.get(urlString);
				tvprogress = (TextView) msg.obj;
				// 间接实现了停止进度条及并在进度到100%时消失

				tvprogress.setVisibility(View.VISIBLE);
				tvprogress.setHint(progress);
				System.out.println("progress =======>>>>>>>>>" + progress);
				if ("100%".equals(progress)) {
					tvprogress.setVisibility(View.GONE);
				}

			}

				break;
			case 6: {
				Bundle data = msg.getData();
				progress = data.getString("progress");
				TextView tvProgress = (TextView) msg.obj;
				tvProgress.setText(progress);
				Log.e(Tag, "当前进度： " + progress);

			}
				break;
			case 7:
				// Redraws every visible row; getView then reads each task's current progress from
				// ResConstant.gmapTask, which is how the progress timer updates the grid.
				gAdapter.notifyDataSetChanged();
				Log.e(Tag, "服务开启了");
				break;
			}
		}

	};
	
	/**
	 * 直播赛程
	 * 
	 * @param img_emcee1
	 * @param img_emcee2
	 * @param name_game
	 * @param daate
	 * @param start_time
	 * @param end_time
	 * @param content
	 */
	public static void addGamingItem(String img_emcee1, String img_emcee2,
			String name_game, String daate, String start_time, String end_time,
			String content) {
		// All seven values must be non-null, because addItem calls toString on each of them.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img_emcee1", img_emcee1);
		map.put("img_emcee2", img_emcee2);
		map.put("name_game", name_game);
		map.put("daate", daate);
		map.put("start_time", start_time);
		map.put("end_time", end_time);
		map.put("content", content);
		// Inserting at index 0 makes the newest entry the one addItem shows; older entries stay in
		// the list.
		gaminglist.add(0, map);

	}

	public void addItem() {
		Log.e(Tag, "gaminglist.size()=" + gaminglist.size());
		// When the list is empty the schedule card keeps whatever the layout shows.
		if (gaminglist.size() > 0) {

			GTVApplication.mImageLoader.displayImage(gaminglist.get(0)
					.get("img_emcee1").toString(), emcee1,
					GTVApplication.mOptions);
			GTVApplication.mImageLoader.displayImage(gaminglist.get(0)
					.get("img_emcee2").toString(), emcee2,
					GTVApplication.mOptions);
			gamingName.setText(gaminglist.get(0).get("name_game").toString());
			date.setText(gaminglist.get(0).get("daate").toString() + " "
					+ gaminglist.get(0).get("start_time").toString() + "--"
					+ gaminglist.get(0).get("end_time").toString());
			tvcontent.setText(gaminglist.get(0).get("content").toString());
		}
	}

	/**
	 * 图片滚动条加载图片
	 */
	protected void setAdapter() {
		// Requires fList and pList to be set; message 0 is the only caller.
		int num = fList.size();
		if (num == 1) {
			dots.get(0).setVisibility(View.GONE);
		}
		Log.e("----->", "轮播图list的长度是：" + num);
		// Hides the dots past the picture count. Example: 3 pictures hide dots 3 and 4. With 5 or
		// more pictures no dot is hidden; with 1 picture dot 0 is also hidden above, so no dot
		// shows.
		for (int i = num; i < 5; i++) {
			dots.get(i).setVisibility(View.GONE);
		}
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

		// Each call builds a new adapter over the current pList and stores it in gAdapter, which
		// the lifecycle callbacks reattach and ProgressRefreshTask locks on.
		gAdapter = new GAdapter(pList);
		gvGameList.setAdapter(gAdapter);
	}

	/**
	 * 手机游戏的gridview数据
	 */
	private class GAdapter extends BaseAdapter {
		/**
		 * The list this adapter was built with; reassigning the fragment's pList later does not
		 * change it.
		 */
		private List<PushGameBean> pList;

		class ViewHolder {
			Button btDownload, btStart;
			ImageView ivGame;
			TextView tvGName;
			TextView tvGAuthor;
			TextView tvGSize;
			TextView tvGType;
			TextView tvProgress;
		}

		public GAdapter(List<PushGameBean> pList) {
			this.pList = pList;
			// Replaces the fragment's cacheDB with a new instance, which getView then queries
			// through SelectGameDownload.
			cacheDB = new CacheDBUtil(getActivity());
		}

		@Override
		public int getCount() {
			Log.e(Tag, "pList = " + pList.size());
			return pList.size();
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
				final ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			// Inflates a new row only when no recycled view is given; otherwise it reuses the
			// holder stored in the view's tag.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.listitem_pushgame, parent, false);
				holder = new ViewHolder();
				assert view != null;
				holder.ivGame = (ImageView) view.findViewById(R.id.iv_pgameinfo);
				holder.tvGName = (TextView) view.findViewById(R.id.tv_pgamename);
				holder.tvGSize = (TextView) view.findViewById(R.id.tv_psize);
				holder.tvGType = (TextView) view.findViewById(R.id.tv_ptype);
				holder.tvGAuthor = (TextView) view.findViewById(R.id.tv_ptype2);
				holder.tvProgress = (TextView) view.findViewById(R.id.tv_progress);
				holder.btDownload = (Button) view.findViewById(R.id.bt_load1);
				holder.btStart = (Button) view.findViewById(R.id.bt_load2);
				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}

			final String id = pList.get(position).getId();
			String uri = pList.get(position).getSmallImg();
			final String name = pList.get(position).getName();
			final String size = pList.get(position).getSize();
			final String type = pList.get(position).getType();
			final String author = pList.get(position).getAuthor();
			final String url = pList.get(position).getDownload();

			GTVApplication.mImageLoader.displayImage(uri, holder.ivGame,
					GTVApplication.mOptions);
			holder.ivGame.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.tvGName.setText(name);
			holder.tvGSize.setHint("大小： " + size);
			holder.tvGType.setHint("类型： " + type);
			holder.tvGAuthor.setHint("开发： " + author);
			// 包名
			eName = pList.get(position).getEname();
			// 判断是否安装
			if (!downloader.isAPKInstalled(eName)) {
				// Compares this row's download URL with each queued URL, ignoring case. Each
				// non-matching URL resets the row to the plain download state; a match switches it
				// to the in-progress state and ends the loop.
				for (String urlString : ResConstant.listgameUrl) {
					if (url.equalsIgnoreCase(urlString)) {
						holder.btDownload
								.setBackgroundResource(R.drawable.bt_installing);
						holder.btDownload.setVisibility(View.VISIBLE);
						holder.btStart.setVisibility(View.GONE);
						holder.tvProgress.setVisibility(View.VISIBLE);
						// 取出下载任务，显示当前下载进度
						gBean = ResConstant.gmapTask.get(urlString);
						// The task stored by doWork under this URL supplies the progress string
						// shown in the hint.
						String num = gBean.getNumString();
						holder.tvProgress.setHint(num);
						// A running task restarts the progress timer, if one exists, so this row
						// keeps refreshing; a paused task stops it.
						if (gBean.isDownLoad()) {
							// 重新开始定时刷新
							if (progressTimer != null) {
								progressTimer.shutdown();
								startProgressTimer();
							}
							// The progress text is hidden at "99%" as well as "100%".
							if ("100%".equals(gBean.getNumString())
									|| "99%".equals(gBean.getNumString())) {
								holder.tvProgress.setVisibility(View.GONE);
							}
						} else {
							// 停止定时刷新
							if (progressTimer != null) {
								progressTimer.shutdown();
							}

						}
						break;
					} else {
						holder.btDownload
								.setBackgroundResource(R.drawable.game_load1);
						holder.btDownload.setVisibility(View.VISIBLE);
						holder.btStart.setVisibility(View.GONE);
						holder.tvProgress.setVisibility(View.GONE);

					}
				}

			} else {

				// An installed package shows the start button instead of download and progress.
				holder.btStart.setVisibility(View.VISIBLE);
				holder.btDownload.setVisibility(View.GONE);
				holder.tvProgress.setVisibility(View.GONE);

				// A gamedownloaded row is written only when SelectGameDownload reports none for
				// this package, so redraws do not insert it twice.
				Boolean hasDown = cacheDB.SelectGameDownload(eName);
				Log.e(Tag, "hasDown = " + hasDown);
				if (!hasDown) {
					// 数据库插入tag
					String sql = "INSERT INTO gamedownloaded( tag, name, fileurl,state,packagename)values(?,?,?,?,?)";
					// The file path is stored from the game name plus ".apk", passed through
					// M3UParser.getGameDir, with state 0.
					String filename = name + ".apk";
					db.execSQL(sql, new Object[] { id, name,
							M3UParser.getGameDir(filename), 0, eName });
				}
				Log.e(Tag, "ename = " + eName);
			}
			// 启动
			holder.btStart.setOnClickListener(new OnClickListener() {
				// Reads the package name again from pList by position, because the eName field is
				// overwritten by every getView call.
				public void onClick(View v) {
					eName = pList.get(position).getEname();
					Log.e(Tag, "clc name = " + eName);
					if (downloader.isAPKInstalled(eName)) {
						// 启动下载好的游戏或程序

						downloader.startAppByPackageName(eName);

					}

				}
			});
			// 下载
			holder.btDownload.setOnClickListener(new OnClickListener() {

				@SuppressLint("SdCardPath")
				@Override
				public void onClick(View v) {

					// The button is shown as installing and made unclickable before the network
					// check; the branch that does not start a download puts it back.
					isChecked = -1;
					holder.btDownload.setBackgroundResource(R.drawable.bt_installing);
					holder.btDownload.setVisibility(View.VISIBLE);
					holder.btStart.setVisibility(View.GONE);
					holder.tvProgress.setVisibility(View.VISIBLE);
					holder.btDownload.setClickable(false);
					// 判断当前网络状态
					if (CommonUtil.checkwifi(getActivity())) {
						// On wifi the download starts at once and is logged as an analytics event.
						Log.e("----->", "现在时wifi状态");
						StatService.onEvent(getActivity(), "downloadgame",
								"下载apk：" + name, 1);
						Log.e(Tag, "url=" + url);
						doWork(url, name, id, holder.btDownload, holder.tvProgress);

						// 记录当前下载的游戏
						ResConstant.currentGame.put("name", name);

					} else {
						Log.e("----->", "现在没连接wifi");
						// 判断当前网络设置状态
						if (app.isSettingDownload()) {
							// On mobile data the download starts only when the app setting allows
							// it.
							StatService.onEvent(getActivity(), "downloadVideo",
									"下载apk：" + name, 1);
							doWork(url, name, id, holder.btDownload,
									holder.tvProgress);
							// 记录当前下载的游戏
							ResConstant.currentGame.put("name", name);
						} else {
							// The setting forbids it, so the button is restored to the download
							// state and made clickable again.
							Toast.makeText(getActivity(), "手机网络下载视频设置为关off状态",
									Toast.LENGTH_SHORT).show();
							holder.btDownload.setBackgroundResource(R.drawable.game_load1);
							holder.btDownload.setClickable(true);
							holder.tvProgress.setVisibility(View.GONE);
							return;
						}
					}

				}

			});

			return view;
		}
	}

	private void startCarousel() {
		// Shuts down any earlier carousel executor so that only one ScrollTask is ever scheduled.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The first tick comes 5 seconds after start and then every 5 seconds.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 5, 5,
				TimeUnit.SECONDS);
	}

	/**
	 * 滚动图片
	 */
	private class ScrollTask implements Runnable {

		@Override
		public void run() {
			synchronized (viewPager) {
				// Each tick moves one page forward. Example: from 1000 the pager is set to 1001,
				// which shows picture 1001 % 3 = 2 when there are three pictures.
				currentItem++;
				Log.e(Tag, "currentItem = " + currentItem);
				handler.sendEmptyMessage(2);
			}
		}
	}

	private void startProgressTimer() {

		progressTimer = Executors
				.newSingleThreadScheduledExecutor();
		// Runs at once and then every 2 seconds; callers shut down any earlier progressTimer
		// first, because this method replaces the field without doing so.
		progressTimer.scheduleAtFixedRate(new ProgressRefreshTask(), 0, 2,
				TimeUnit.SECONDS);
	}

	private class ProgressRefreshTask implements Runnable {

		@Override
		public void run() {
			// Locks on the current grid adapter and only posts message 7; the actual redraw
			// happens on the UI thread.
			synchronized (gAdapter) {
				Log.e(Tag, "服务开启了");
				handler.sendEmptyMessage(7);
			}
		}
	}

	private class OnMyGameTouch implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Stops the progress timer while a touch is pressed or moving, and returns false so
			// the touch still reaches the view.
			switch (event.getAction()) {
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
			}

			return false;
		}

	}

	/**
	 * 下载方法
	 * 
	 * @param url
	 */
	public void doWork(String url, String name, final String id, Button bt,
			TextView progressView) {
		// Set when the URL is already queued or when the APK already appears in the finished list;
		// either case skips the new download.
		boolean alreadyExists = false;
		// The queue is matched by URL, ignoring case.
		for (String urlString : ResConstant.listgameUrl) {
			Log.e(Tag, "urlString=" + urlString);
			if (url.equalsIgnoreCase(urlString)) {
				Toast.makeText(getActivity(), "已存在下载列表", Toast.LENGTH_SHORT)
						.show();
				Log.e(Tag, "ResConstant.listgameUrl.size()="
						+ ResConstant.listgameUrl.size());
				Log.e(Tag, "ResConstant.ghasDownListUrl.size()="
						+ ResConstant.ghasDownListUrl.size());
				alreadyExists = true;
				break;
			}
		}
		Log.e(Tag, "url = " + url);
		// Builds the expected APK path. Example: name "Foo" gives <external storage>/game/Foo.apk,
		// which is compared with the paths in ResConstant.ghasDownListUrl.
		String filePath = Environment.getExternalStorageDirectory() + "/"
				+ "game" + "/" + name + ".apk";
		Log.e("Tag", "filePath = " + filePath);
		File file = new File(M3UParser.getGameDir(filePath));
		// A finished download, matched by path ignoring case, is opened through the downloader
		// instead of being downloaded again.
		for (String downloadedPath : ResConstant.ghasDownListUrl) {
			Log.e(Tag, "downloadedPath=" + downloadedPath);
			if (downloadedPath.equalsIgnoreCase(filePath)) {
				Toast.makeText(getActivity(), "游戏已下载完成", Toast.LENGTH_SHORT)
						.show();
				alreadyExists = true;
				downloader.openFile(new File(filePath));
				break;
			}
		}
		if (!alreadyExists) {
			Toast.makeText(getActivity(), "已加入下载列表", Toast.LENGTH_SHORT).show();
			// 加入数据库
			String sql = "INSERT INTO nodownload(name, fileurl)values(?,?)";
			// Records the pending download as a (name, url) row in the nodownload table.
			db.execSQL(sql, new Object[] { name, url });
			// Adding the URL here makes getView show this row as in progress and lets onResume and
			// onHiddenChanged start the progress timer.
			ResConstant.listgameUrl.add(url);
			DownLoadGameBean bean = new DownLoadGameBean(app, getActivity()
					.getApplicationContext(), url, name, id, downloader, false);
			Log.e("----->", "apk name is " + name);
			bean.setDownLoad(true);
			// The task reports back through this fragment's handler, using the given button and
			// progress view; it is stored under its URL so getView and message 5 can look it up.
			bean.downGame(url, handler, bt, progressView);
			ResConstant.gmapTask.put(url, bean);
		}

	}

	/**
	 * 图片滚动条的滚动监听
	 */
	private class MyPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps currentItem in step with swipes, so the next carousel tick continues from the
			// page the user chose.
			currentItem = position;
			if (fList.size() == 0)
				return;
			// Maps the looped page onto a picture index. Example: position 1001 with three
			// pictures gives 2, so dot 2 is selected and dots 0 and 1 are cleared.
			int current = position % fList.size();

			// The loop stops at the smaller of the picture count and the dot count, so pictures
			// beyond the fifth have no dot.
			for (int i = 0; i < fList.size() && i < dots.size(); i++) {
				if (current < dots.size())
					dots.get(current).setBackgroundResource(R.drawable.dot_select);
				if (current != i) {
					dots.get(i).setBackgroundResource(R.drawable.dot_noselect);
				}
			}

		}
	}


	/**
	 * 图片滚动条的触摸监听，按下时停止自动滚动，抬起时恢复
	 */
	private class OnMyTouch implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Press and move stop the carousel. On release it restarts only when no executor is
			// held, which is the case after onStop or onDestroy cleared the field.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (scheduledExecutorService != null) {
					scheduledExecutorService.shutdown();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (scheduledExecutorService == null) {
					startCarousel();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (scheduledExecutorService != null) {
					scheduledExecutorService.shutdown();
				}
				break;
			}
			return false;
		}

	}

	@SuppressWarnings("deprecation")
	private class MyAdapter extends PagerAdapter {
		private LayoutInflater inflater;

		/**
		 * Creates the inflater only while the fragment is attached to an activity.
		 */
		MyAdapter() {
			if (getActivity() != null)
				inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			// Reports LOOPCOUNT pages no matter how many pictures there are, so the pager can keep
			// moving forward through repeated pictures.
			return LOOPCOUNT;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View imageLayout = inflater.inflate(R.layout.listitem_viewpaper,
					container, false);
			assert imageLayout != null;

			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.imageView);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// With no pictures the page stays an empty image instead of taking a modulo by zero.
			if (fList.size() == 0)
				return imageLayout;
			// Example: position 1000 with four pictures shows picture 0; the click handler uses
			// the same index.
			int i = position % fList.size();
			Log.e(Tag, "i= " + i);
			GTVApplication.mImageLoader.displayImage(fList.get(i).getImage(),
					imageView, GTVApplication.mOptions);

			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Stops the progress timer and opens GameInfoActivity for this picture,
					// putting its getId value into the extras.
					if (progressTimer != null) {
						progressTimer.shutdown();
					}
					final String id = fList.get(i).getId();
					final String ename = fList.get(i).getId();
					Intent intent = new Intent(getActivity(),
							GameInfoActivity.class);
					intent.putExtra("id", id);
					intent.putExtra("ename", ename);
					startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.push_forward_in, R.anim.push_forward_out);
				}
			});
			try {
				// Any exception while adding the page is printed and not rethrown, and the page is
				// still returned.
				container.addView(imageLayout, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so a page matches only when
			// it is that same view.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returns null, so the pager keeps no adapter state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}


	private class OnMyItem implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Stops the progress timer and opens GameInfoActivity for the tapped game.
			if (progressTimer != null) {
				progressTimer.shutdown();
			}
			// The position indexes the fragment's pList, the list GAdapter was built from in
			// setAdapter.
			final String gameId = pList.get(position).getId();
			Intent intent = new Intent(getActivity(), GameInfoActivity.class);
			intent.putExtra("id", gameId);
			eName = pList.get(position).getEname();
			intent.putExtra("ename", eName);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_forward_in,
					R.anim.push_forward_out);

		}

	}

	/**
	 * 添加更多点击监听类
	 */

	private class OnMyClick implements OnClickListener {

		@Override
		public void onClick(View v) {

			// Stops the progress timer and opens AllGameActivity with the forward transition.
			if (progressTimer != null) {
				progressTimer.shutdown();
			}
			Intent intent = new Intent(getActivity(), AllGameActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_forward_in,
					R.anim.push_forward_out);
		}

	}

}
