/*
 * Plays one video in a Vitamio VideoView under a title bar. A tab strip switches between a
 * related-videos list and an HTML introduction, and a button queues the video for download.
 * onCreate runs init, initcache, initdata, initListener and prepareVideo in that order, because
 * each later step relies on views, the presenter, tag or cacheUrl set by an earlier one. Cached
 * JSON fills the related list at once, and a background thread may then refetch it. Both report
 * through the static handler, which swaps the loading view and the list. Download requests are
 * checked against the shared lists in ResConstant, recorded in the nodownload table and handed to
 * a download bean.
 */
package com.lorbelix.newdjgtx.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.bean.DownLoadBigBean;
import com.lorbelix.newdjgtx.bean.DownLoadMP4Bean;
import com.lorbelix.newdjgtx.bean.VideoInfoBean;
import com.lorbelix.newdjgtx.bean.VideoListBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.util.M3UParser;
import com.lorbelix.newdjgtx.util.MxgsaTagHandler;
import com.lorbelix.newdjgtx.widget.CycleListWidget;
import com.lorbelix.newdjgtx.widget.MyListViewTwo;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.CenterLayout;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.List;

import org.json.JSONObject;

/**
 * 视频播放界面
 */
public class VideoViewActivity extends BaseActivity{
	private static final String Tag = "VideoViewActivity";
	/**
	 * Set in onCreate; the download click reads isSettingDownload from it, and doWork passes it to
	 * each download bean.
	 */
	public static GTVApplication app;
	private static CenterLayout cVideoView;
	private JsonParser jsonParser;
	/**
	 * Filled from the "url" intent extra in init; prepareVideo plays it and the download click
	 * decides from it between the M3U8 and MP4 paths.
	 */
	public static String url = null;
	public static String name = null;
	public static TitleWidget title = null;
	private static CycleListWidget vRelated = null;
	/**
	 * Static so the static play method can set a path without an instance.
	 */
	private static VideoView mVideoView;
	private static Display display;
	private static int screenHeight;
	private static int screenWidth;
	private RelativeLayout rlVideo;
	private TextView videoIntro;
	public static String img;
	private Button downLoad;
	private MediaController mediaController;
	private static LinearLayout ll_jiazai;
	private TextView titleRelated;
	private TextView titleIntro;
	private JSONObject videoInfoJson;
	/**
	 * Parsed video info; element 0 carries both the related-video rows and the HTML intro text.
	 * Set from the cache in initcache and replaced by the background fetch in initdata.
	 */
	public static List<VideoInfoBean> list;
	Intent intent = null;
	/**
	 * The "id" intent extra; it keys the cache URL and the presenter request, and is passed to
	 * download beans as their id.
	 */
	private String tag;
	private CacheDBUtil cacheDB;
	private String cacheUrl;
	private int num;
	private int orientation;
	private Button videoDownload;
	private MyListViewTwo gv_wight;
	private int position;
	/**
	 * The writable database opened in init; doWork inserts one nodownload row per newly queued
	 * download.
	 */
	DBHelper mHelper = null;
	SQLiteDatabase db = null;
	
	Presenter presenter;
	
	public static String getUrl() {
		return url;
	}

	public static void setUrl(String url) {
		VideoViewActivity.url = url;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// When the check fails, onCreate returns before setContentView, so no view, presenter or
		// cacheDB is set up.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		setContentView(R.layout.fragment_videoview);
		app=(GTVApplication) getApplication();
		init();
		initcache();
		initdata();
		initListener();
		prepareVideo();
	}
    private void initcache() {
		cacheDB = new CacheDBUtil(VideoViewActivity.this);
		jsonParser = JsonParser.getJsonParserInterface();
		// The same key is used to read cached content here and passed to presenter.isUpdate in
		// initdata, so both steps refer to one cache entry.
		cacheUrl = presenter.setNetWorkUrl(VideoViewActivity.this, "video_info", tag,
				"id");
		// A count above zero means a cached response exists for this key, and the list is filled
		// from it without waiting for the network.
		num = cacheDB.SelectItemNum(cacheUrl);
		if (num > 0) {
			cacheDB.setSave(false); //不能保存重复数据 
			String content = cacheDB.SelectItemContent(cacheUrl);
			videoInfoJson = jsonParser.getJsonObjectForString(content);
			if (videoInfoJson != null) {
			list = (List<VideoInfoBean>) jsonParser.ParseJsonString(JsonParser.VIDEOINFO, videoInfoJson);
				if (list != null) {
					List<VideoListBean> beanlist=list.get(0).getBeanlist();
					// Each addItem posts its row to the handler's queue before message 0 is sent,
					// so the rows are already in vRelated when code 0 sets the adapter.
					for (int i = 0; i < beanlist.size(); i++) {
						VideoListBean bean = beanlist.get(i);
						addItem(bean.getId(), bean.getPic(),
								bean.getTitle(), bean.getDatetime(),
								bean.getClick(), bean.getVideo(),
								bean.getTimechar());
					}
					handler.sendEmptyMessage(0);
				}
			}
		} else {
			// Without a cached entry the cache helper is told to store the next response.
			cacheDB.setSave(true); //要保存数据
		}
	}

	private void initdata() {
		// The network check runs off the UI thread and only posts codes to handler. Code 1 shows the
		// loading view, 0 shows the filled list, and 2 hides the loader when the result is null or
		// the call throws.
		new Thread() {
			public void run() {
				try {
					// The result is stored in the shared ResConstant.isUpdate. When it is false
					// nothing is posted, and the cached rows stay on screen.
					ResConstant.isUpdate = presenter.isUpdate(VideoViewActivity.this, cacheDB, ResConstant.updateinterface, cacheUrl);
					if (ResConstant.isUpdate) {
						// Code 1 clears the cached rows and shows the loader before the fetch
						// starts, so stale and fresh rows never appear together.
						handler.sendEmptyMessage(1);
						list = (List<VideoInfoBean>) presenter.SelectAction(VideoViewActivity.this, 1, tag,"");
						
						if(list != null){
							handler.sendEmptyMessage(0);
						}else {
							handler.sendEmptyMessage(2);
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(2);
				}
			};
		}.start();
	}
    /**
	 * 监听
	 */
	private void initListener() {
		titleRelated.setOnClickListener(new MyClickListener());
		titleIntro.setOnClickListener(new MyClickListener());
		videoDownload.setOnClickListener(new MyClickListener());
	}

	/**
	 * A new instance is created for each of the three views; onClick chooses its behaviour only by
	 * the clicked view's id.
	 */
	public class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Selects the related tab. The intro becomes INVISIBLE rather than GONE, so it keeps
			// its layout space.
			case R.id.tv_video_related:
				titleIntro.setTextColor(getResources().getColor(
						R.color.video_title_color));
				titleRelated.setTextColor(getResources().getColor(
						R.color.video_title_select_color));
				videoIntro.setVisibility(View.INVISIBLE);
				vRelated.setVisibility(View.VISIBLE);
				break;
			case R.id.tv_video_intro:
				titleRelated.setTextColor(getResources().getColor(
						R.color.video_title_color));
				titleIntro.setTextColor(getResources().getColor(
						R.color.video_title_select_color));
				vRelated.setVisibility(View.INVISIBLE);
				videoIntro.setVisibility(View.VISIBLE);
				try {
					// The intro is list element 0's content rendered as HTML, with no image getter
					// and a custom tag handler. Any exception, such as list being null, is printed
					// and the text is left unchanged.
					videoIntro.setText(Html.fromHtml(list.get(0).getContent(),null,new MxgsaTagHandler(VideoViewActivity.this)));
				} catch (Exception e) {
				    e.printStackTrace();
				}
				
				break;
			case R.id.titledownload:
                // On Wi-Fi an M3U8 url is passed with the plain title, because doWork derives the
                // file path from the url. Any other url gets a full target path; for example the
                // name "clip" gives root + "test/clip.mp4", which is also stored in
                // ResConstant.currentVideo under "name".
                if(CommonUtil.checkwifi(VideoViewActivity.this)){
                	//连着wifi,程序开始下载视频
                	Log.e("----->", "现在时wifi状态");
                	StatService.onEvent(VideoViewActivity.this, "downloadVideo", "下载视频："+name, 1);
                	Log.e(Tag, "url=" + url);
    				// A match anywhere in the url counts, so query strings after ".m3u8" still
    				// take the M3U8 path.
    				if (url.contains(".m3u8")) {
    					doWork(url, name, tag, true);
    				} else if("".equals(url)) {
    					Toast.makeText(VideoViewActivity.this, "视频链接不存在",
    							Toast.LENGTH_SHORT).show();
    				}else{
    					String target = CommonUtil.getRootFilePath() + "test/" + name + ".mp4";
    					ResConstant.currentVideo.put("name", target);
    					doWork(url, target, tag, false);
    				}
                }else {
                	//没连wifi
                	Log.e("----->", "现在没连接wifi");
                	// Off Wi-Fi, downloads go ahead only when the app setting allows mobile-data
                	// downloads; otherwise a toast is shown and nothing is queued.
                	if(app.isSettingDownload()){
                		//允许手机网络下载
                		StatService.onEvent(VideoViewActivity.this, "downloadVideo", "下载视频："+name, 1);
                		//下载
                		if (url.contains(".m3u8")) {
        					doWork(url, name, tag, true);
        				}else{
        					String target = CommonUtil.getRootFilePath() + "test/" + name + ".mp4";
        					ResConstant.currentVideo.put("name", target);
        					doWork(url, target, tag, false);
        				}
					}else {
						//非wifi环境不下载视频
						Toast.makeText(VideoViewActivity.this, "手机网络下载视频设置为关off状态",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
      }

	@Override
	protected void onStop() {
		// The presenter's page counter is reset to 1 every time this screen stops.
		presenter.setPage(1);
		super.onStop();
	}
	/**
	 * 准备视频播放
	 */
	private void prepareVideo() {
		
		
		try {
			
			// If the extra is "", the name read in init is kept. Any exception sets name to "".
			if (!"".equals(intent.getStringExtra("name"))) {
				name = intent.getStringExtra("name");
			}
			Log.e("----->", "name是："+name);
		} catch (Exception e1) {
			Log.e("----->", "name为空啦");
			name = "";
		}
		
		
		// The controller is attached before focus is requested, so it receives the video view's
		// key and touch input.
		mediaController = new MediaController(this);
		mVideoView.setMediaController(mediaController);
		mVideoView.requestFocus();
		mediaController.setOnShownListener(new MediaController.OnShownListener() {
			@Override
			public void onShown() {
			
			}
		});
		mediaController.setOnHiddenListener(new MediaController.OnHiddenListener() {
			@Override
			public void onHidden() {
				
			}
		});
		// 设置全屏或者窗屏的点击监听
		mediaController.setOnScreenChangedListener(new MediaController.OnScreenChangedListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onChanged() {
				// The stored "fullScreen" flag records the current mode and flips on each press.
				// With true, the window leaves full screen, the flag is saved as false and
				// portrait is requested; with false, the reverse happens. The layout itself is
				// resized in onConfigurationChanged.
				SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(VideoViewActivity.this);
				boolean fullScreen = mPreferences.getBoolean("fullScreen", false);
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				System.out.println("fullScreen的值:" + fullScreen);
				if (fullScreen) {
					// AND with the complement clears only the full-screen bit and leaves the other
					// window flags as they were.
					attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getWindow().setAttributes(attrs);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
					mPreferences.edit().putBoolean("fullScreen", false).commit();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					Log.e("info", "竖屏了");
				} else {
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					getWindow().setAttributes(attrs);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
					mPreferences.edit().putBoolean("fullScreen", true).commit();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					Log.e("info", "竖屏了");
				}
			}
		});
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Playback speed is reset to normal each time a source finishes preparing.
				mediaPlayer.setPlaybackSpeed(1.0f);
			}
		});
		// An empty url only shows a toast; any other value goes to play.
		if("".equals(url)){
			Toast.makeText(VideoViewActivity.this, "视频链接为空", Toast.LENGTH_SHORT).show();
		}else if (!"".equals(url))

			play(VideoViewActivity.this, url);

	}

	/**
	 * Static so it can be called without an instance; it only sets the path on the static
	 * mVideoView, and onPrepared runs once that source is ready.
	 */
	public static void play(Context context, String url) {
		mVideoView.setVideoPath(url);
		Log.e("VideoViewActivity", "playurl=" + url);
	}

	private void init() {
		ll_jiazai = (LinearLayout) findViewById(R.id.ll_jiazai);
		title = (TitleWidget) findViewById(R.id.myTitle);
		display = getWindowManager().getDefaultDisplay();
		presenter = Presenter.sharePresenter();
		intent = getIntent();
		name = intent.getStringExtra("name");
		url = intent.getStringExtra("url");
		Log.e("VideoViewActivity", "url = " + url);
		tag = intent.getStringExtra("id");
		Log.e("VideoViewActivity", "tag = " + tag);
		img = intent.getStringExtra("img");
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		cVideoView = (CenterLayout) findViewById(R.id.video_view);
		// These are pixel sizes of the default display at the moment init runs.
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		// The box is the screen width less 10dp, which matches the 5dp margins on each side, with
		// a 16:9 height. Example: 1080px at density 3 gives boxWidth 1050 and a height of 1050*9/16 =
		// 590.
		int boxWidth = (screenWidth - CommonUtil.dip2px(VideoViewActivity.this, 10));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(boxWidth, boxWidth * 9 / 16);
		// Places the video box under the title bar; the portrait branch of onConfigurationChanged
		// repeats this rule.
		lp.addRule(RelativeLayout.BELOW, title.getId());
		lp.setMargins(CommonUtil.dip2px(this, 5),CommonUtil.dip2px(this, 5),CommonUtil.dip2px(this, 5),CommonUtil.dip2px(this, 5));
		Log.e("VideoViewActivity", "setMargins = " + CommonUtil.dip2px(this, 5));
		cVideoView.setLayoutParams(lp);
		titleRelated = (TextView) findViewById(R.id.tv_video_related);
		titleIntro = (TextView) findViewById(R.id.tv_video_intro);
		vRelated = (CycleListWidget) findViewById(R.id.lv_related);
		rlVideo = (RelativeLayout) findViewById(R.id.rl_video);
		videoIntro = (TextView) findViewById(R.id.tv_intro);
		// This button is looked up inside the related list widget, not in the activity layout.
		downLoad = (Button) vRelated.findViewById(R.id.bt_download);
		videoDownload = (Button) findViewById(R.id.titledownload);
		mHelper = new DBHelper(VideoViewActivity.this);
		db = mHelper.getWritableDatabase();
		setTitleStr(title, "视频播放");
	}

	/**
	 * Works only after init has set the static vRelated; the row is added on the UI thread.
	 */
	public static void addItem(String id, String pic, String title,
			String datetime, String click, String url, String timechar) {
		handler.post(() -> vRelated.addItem(id, pic, title, datetime, click, url, timechar));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e("--Main--", "onConfigurationChanged");
		Log.e("info",
				"orientation = "
						+ getResources().getConfiguration().orientation);
		// Landscape sizes the box and the video to the whole display and hides the title and the
		// lower panel. Portrait restores them and uses the full display width at 16:9, for example
		// 1080 px gives 1080 x 607, unlike the 10dp-narrower box set in init.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			screenHeight = display.getHeight();
			screenWidth = display.getWidth();
			mVideoView.setVideoScale(screenWidth, screenHeight);
			cVideoView.setLayoutParams(new RelativeLayout.LayoutParams(
					screenWidth, screenHeight));
			title.setVisibility(View.GONE);
			rlVideo.setVisibility(View.GONE);
			// The controller is attached again and focus requested after each resize, in both
			// orientations.
			mVideoView.setMediaController(mediaController);
			mVideoView.requestFocus();
			Log.e("VideoViewActivity", "screenWidth = " + screenWidth);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			screenWidth = display.getWidth();
			Log.e("VideoViewActivity", "screenWidth1 = " + screenWidth);
			mVideoView.setVideoScale(-1, -1);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					screenWidth, screenWidth * 9 / 16);
			lp.addRule(RelativeLayout.BELOW, title.getId());
			lp.setMargins(dip2px(5), dip2px(5), dip2px(5), dip2px(5));
			cVideoView.setLayoutParams(lp);
			title.setVisibility(View.VISIBLE);
			rlVideo.setVisibility(View.VISIBLE);
			mVideoView.setMediaController(mediaController);
			mVideoView.requestFocus();
			Log.e("VideoViewActivity", "竖屏了");
			break;
		}
	}
	
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel; for example 5dp at density 1.5
	 * gives 7.5 + 0.5 = 8.
	 */
	public int dip2px(float dipValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	/**
	 * A request is refused when url is already in ResConstant.listUrl (queued) or when its file
	 * path is in hasDownListUrl (finished). Both comparisons ignore case. Otherwise the download
	 * is recorded and started.
	 */
	public void doWork(String url, String name, String id,
			boolean isM3U8) {
		
		boolean isHas = false;
		for (String urlString : ResConstant.listUrl) {
			Log.e(Tag, "urlString=" + urlString);
			if (url.equalsIgnoreCase(urlString)) {
				Toast.makeText(VideoViewActivity.this,
						"已存在缓存列表", Toast.LENGTH_SHORT).show();
				Log.e(Tag, "ResConstant.listUrl.size()="
						+ ResConstant.listUrl.size());
				Log.e(Tag, "ResConstant.hasDownListUrl.size()="
						+ ResConstant.hasDownListUrl.size());
				isHas = true;
				break;
			}
		}

		// For M3U8 the path is built from the url under external storage "/test/". For MP4 the
		// caller has already passed the full target path as name.
		String filePath = "";
		if (isM3U8) {
			String filename = M3UParser.formatPathM3U8Name(url);
			filePath = Environment.getExternalStorageDirectory() + "/test/"
					+ filename;
		} else {
			filePath = name;
		}
		for (String urlString : ResConstant.hasDownListUrl) {
			Log.e(Tag, "urlString1=" + urlString);
			if (urlString.equalsIgnoreCase(filePath)) {
				Toast.makeText(VideoViewActivity.this, "视频已缓存完成",
						Toast.LENGTH_SHORT).show();
				isHas = true;
				break;
			}
		}
		// isHas stays false only when neither loop matched, so a url that is queued or finished
		// never starts a second task.
		if (!isHas) {
			Toast.makeText(VideoViewActivity.this, "已加入缓存列表",
					Toast.LENGTH_SHORT).show();
			Log.e(Tag, "ResConstant.listUrl.size()="
					+ ResConstant.listUrl.size());
			Log.e(Tag, "ResConstant.hasDownListUrl.size()="
					+ ResConstant.hasDownListUrl.size());
			
			String sql = "INSERT INTO nodownload(name, fileurl)values(?,?)";

			// For M3U8 the stored name is the video title; for MP4 it is the target file path.
			db.execSQL(sql,new Object[]{name,url});
			if (isM3U8) {
				ResConstant.listUrl.add(url);
				DownLoadBigBean bean = new DownLoadBigBean(
						app, VideoViewActivity.this,
						url, name, id, false);
				Log.e("----->", "M3U8 name is "+name);
				
				// The download flag is set before downM3U8 starts. The bean is then registered
				// under its url in mapTask, while MP4 beans go to mp4Task.
				bean.setDownLoad(true);
				bean.downM3U8(url);
				ResConstant.mapTask.put(url, bean);
			} else {
				ResConstant.listUrl.add(url);
				DownLoadMP4Bean mp4Bean = new DownLoadMP4Bean(
						app, VideoViewActivity.this,
						url, name, id);
				Log.e("----->", "MP4 name is "+name);
				mp4Bean.startDownLoad();
				//mp4下载列表 
				ResConstant.mp4Task.put(url, mp4Bean);
				
			}
		}
	}
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that first
	 * initialises this class. Code 0 shows the list with a fresh adapter, code 1 shows the loader
	 * and empties the list, and codes 2 and 3 hide the loader without touching the rows.
	 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				vRelated.setVisibility(View.VISIBLE);
				ll_jiazai.setVisibility(View.GONE);
				vRelated.setVideoListAdapter();
				vRelated.notifyUI();
				
				break;
			case 1:
				ll_jiazai.setVisibility(View.VISIBLE);
				vRelated.setVisibility(View.GONE);
				vRelated.cleanList(); // the fresh rows replace the cached ones
				vRelated.notifyUI();
				break;
			case 2:
				ll_jiazai.setVisibility(View.GONE);
				vRelated.setVisibility(View.VISIBLE);
				break;
			case 3:
				ll_jiazai.setVisibility(View.GONE);
				vRelated.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		// cacheDB is null when onCreate returned early at the Vitamio check, so the cache is
		// closed only after initcache has run.
		if(cacheDB!=null){
			cacheDB.DestroyDB();
		}
		super.onDestroy();
	}
}
