/*
 * Hosts the app's main screen: a left sliding menu filled with a category fragment, a title bar,
 * and a TabHost with five tabs. Each tab's own content is an empty view, and the real pages are
 * fragments swapped into one shared container whenever the tab changes. onCreate builds the menu
 * first because that step sets the content layout, which initView then searches for the title,
 * button and tab host. The intent's action is read at creation and on each new intent, and it can
 * switch tabs and open a player. Back presses run a press-twice-to-exit flow that stops download
 * threads before finishing.
 */
package com.lorbelix.newdjgtx.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.bean.DownLoadBigBean;
import com.lorbelix.newdjgtx.bean.DownLoadGameBean;
import com.lorbelix.newdjgtx.bean.DownLoadMP4Bean;
import com.lorbelix.newdjgtx.bean.RecommendBean;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.fragment.GameFragment;
import com.lorbelix.newdjgtx.fragment.GuessFragment;
import com.lorbelix.newdjgtx.fragment.HomeFragment;
import com.lorbelix.newdjgtx.fragment.LeftCategoryFragment;
import com.lorbelix.newdjgtx.fragment.LiveFragment;
import com.lorbelix.newdjgtx.fragment.PicFragment;
import com.lorbelix.newdjgtx.widget.GridViewPagerWidget;
import com.lorbelix.newdjgtx.widget.ScrollViewWidget;
import com.lorbelix.newdjgtx.widget.TitleWidget;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import galmevel.MediaPlay.GalmevelEnvironment;
import galmevel.types.SDKConf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SlidingFragmentActivity implements Serializable {
	protected String Tag = "MainActivity";
    protected static final Context context = null;
	// Resource Define
	private List<View> dots = new ArrayList<View>();
	private TabHost tHost;
	private TabWidget tabWidget;
	private LinearLayout tabIndicator1;
	private LinearLayout tabIndicator2;
	private LinearLayout tabIndicator3;
	private LinearLayout tabIndicator4;
	private LinearLayout tabIndicator5;
	/**
	 * Scratch references used only inside exitApp to hold the bean whose download thread is being
	 * closed.
	 */
	private DownLoadBigBean mBean;	
	private DownLoadGameBean gBean;
	private DownLoadMP4Bean mP4Bean;
	private DownLoadBigBean Bean;	
	private TextView tv_title;
	public static LinearLayout mIndicator;
	public static ViewPager mPager;
	public static ScrollViewWidget mScrollView;
	private String tag;
	
	// Data Define
	public int MIDCOUNT = 500;
	public static final int LOOPCOUNT = 1000;
	/**
	 * Starts at MIDCOUNT, so its initial value is 500.
	 */
	public int currentItem = MIDCOUNT;
	public static GridViewPagerWidget gridvPager;
	public static LinearLayout mcolumn;
	private static GTVApplication gtvApplication;
	private static List<RecommendBean> list = null;
	SQLiteDatabase db = null;
	Cursor c = null;
	// UI Object
	private TitleWidget title;
	private Button titleSearch;	
	private DBHelper myDBHelper;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window.setFlags only applies the bits named in the mask, and ~FLAG_FORCE_NOT_FULLSCREEN
		// has that bit clear, so this call clears the flag rather than setting it.
		getWindow().setFlags(
				~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// The order matters: initSlidingMenu sets the content layout that initView looks up views
		// in, and startPush needs the tab host that initView creates.
		initSlidingMenu();		
		initView();		
		initListener();
		startPush();
	}
	private void initListener() {		
		getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// startPush reads getIntent(), so the new intent must be stored first or the previous
		// intent's action would be handled. super.onNewIntent clears the fragment manager's saved
		// state, which a stopped screen still has, so it must run before startPush switches tabs.
		setIntent(intent);		
		super.onNewIntent(intent);
		startPush();
	}
	@Override
	protected void onResume() {		
		super.onResume();
	}
	private void initSlidingMenu() {
		// TOUCHMODE_NONE means swiping over the main content never opens the menu, so it opens
		// only through code such as toggle().
		getSlidingMenu().setMode(SlidingMenu.LEFT);
		getSlidingMenu().setTouchModeAbove(
				SlidingMenu.TOUCHMODE_NONE);
		getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
		getSlidingMenu().setShadowDrawable(R.drawable.shadow);
		getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);// 视图距离右侧宽度
		getSlidingMenu().setFadeDegree(0.35f);// 侧滑菜单滑出的时候背景的亮暗
		this.setContentView(R.layout.ui_maintab);
		 // 设置滑动菜单的View
		this.setBehindContentView(R.layout.left_content);
		
		// The menu fragment is given this activity and is placed into the container that the
		// behind-view layout above provides.
		LeftCategoryFragment mLeftCategoryFragment = new LeftCategoryFragment(this);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.left_content_id, mLeftCategoryFragment)
				.commit();		
		
	}
	private void initView() {	
		gtvApplication = (GTVApplication) getApplication();
		title = (TitleWidget) findViewById(R.id.myTitle);
		titleSearch = (Button) findViewById(R.id.titleSearch);
		titleSearch.setVisibility(View.GONE);//暂时不需要搜索页面
	
		tHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before any addTab because this TabHost is found by id rather than
		// supplied by a TabActivity.
		tHost.setup();
		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
    			// Each tab change builds one transaction that first hides whatever pages exist and
    			// then shows or adds the chosen one.
    			FragmentTransaction ft = null;
    			FragmentManager fragmentManager = getSupportFragmentManager();
    			fragmentManager.removeOnBackStackChangedListener(null);
    			HomeFragment homePage = (HomeFragment)fragmentManager.findFragmentByTag("home");
    			LiveFragment livePage = (LiveFragment)fragmentManager.findFragmentByTag("live");
    			GuessFragment guessPage = (GuessFragment)fragmentManager.findFragmentByTag("guess");
    			PicFragment picPage = (PicFragment)fragmentManager.findFragmentByTag("pic");
    			GameFragment gamePage = (GameFragment)fragmentManager.findFragmentByTag("game");
    			ft = fragmentManager.beginTransaction();
    			if (homePage != null) {
    				ft.hide(homePage);
    			}
    			if (livePage != null){
    				ft.hide(livePage);
    			}    		
    			if(guessPage != null){
    				ft.hide(guessPage);
    			}
    			if (picPage != null){
    				ft.hide(picPage);
    			}
    			if (gamePage != null){
    				ft.hide(gamePage);
    			}
    			
    			// Every tab change first hides all five fragments, then adds the selected one the
    			// first time or shows the existing one, so fragments are created once and keep
    			// their state while hidden. The tags used in add must match the findFragmentByTag
    			// lookups above. An unknown tabId leaves everything hidden and the title
    			// unchanged.
    			if (tabId.equalsIgnoreCase("home")) {
    				if(homePage == null){
    					ft.add(R.id.realtabcontent,new HomeFragment(), "home");
    				}else{
    				ft.show(homePage);
    				}
    				title.setTitleText("点播厅");
    				// Home is the only tab that makes the search button visible; every other
    				// branch hides it again.
    				titleSearch.setVisibility(View.VISIBLE);
    			} else {
    				if (tabId.equalsIgnoreCase("live")) {
    					if(livePage == null){
    						ft.add(R.id.realtabcontent, new LiveFragment(), "live");
    					}else{
    						ft.show(livePage);
    					}    					
    					title.setTitleText("直播室");
    					titleSearch.setVisibility(View.GONE);
    				} else {
    					if (tabId.equalsIgnoreCase("guess")) {
    						if(guessPage == null){
    							ft.add(R.id.realtabcontent, new GuessFragment(), "guess");
    						}else{
    							ft.show(guessPage);
    						}    						
    					   title.setTitleText("竞猜间");
    					   titleSearch.setVisibility(View.GONE);//暂时不需要搜索界面
    					} else if(tabId.equalsIgnoreCase("pic")){
    						if(picPage == null){
    							ft.add(R.id.realtabcontent, new PicFragment(), "pic");
    						}else{
    							ft.show(picPage);
    						}    						
    						title.setTitleText("红人馆");
    						titleSearch.setVisibility(View.GONE);//暂时不需要搜索界面
    					} else if(tabId.equalsIgnoreCase("game")){
    						if(gamePage == null){
    							ft.add(R.id.realtabcontent, new GameFragment(), "game");
    						}else{
    							ft.show(gamePage);
    						}
    						title.setTitleText("游戏中心");
    						titleSearch.setVisibility(View.GONE);
    					} 					
    				}
    			}
    			// commit only schedules the transaction, so the added fragment is attached on a
    			// later pass of the main thread, not before this method returns.
    			ft.commit();				
			}
		};
		// The listener is registered before any tab is added. The first addTab makes its tab
		// current, which already runs the listener and adds the home fragment.
		tHost.setOnTabChangedListener(tabChangeListener);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		tabIndicator1 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, null, false);
		// This relies on the tab_indicator layout having an ImageView as its second child.
		// Otherwise the cast fails.
		ImageView iv = (ImageView) tabIndicator1.getChildAt(1);
		iv.setBackgroundResource(R.drawable.selector_1);
		tabIndicator2 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, null, false);
		iv = (ImageView) tabIndicator2.getChildAt(1);
		iv.setBackgroundResource(R.drawable.selector_2);		
		tabIndicator3 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, null, false);
		iv = (ImageView) tabIndicator3.getChildAt(1);
		iv.setBackgroundResource(R.drawable.selector_3);
		tabIndicator4 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, null, false);
		iv = (ImageView) tabIndicator4.getChildAt(1);
		iv.setBackgroundResource(R.drawable.selector_4);
		tabIndicator5 = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, null, false);
		iv = (ImageView) tabIndicator5.getChildAt(1);
		iv.setBackgroundResource(R.drawable.selector_5);		
		
		TabHost.TabSpec home = tHost.newTabSpec("home");
		home.setIndicator(tabIndicator1);
		home.setContent(new DummyTabContent(getBaseContext()));
		tHost.addTab(home);
		
		TabHost.TabSpec live = tHost.newTabSpec("live");
		live.setIndicator(tabIndicator2);
		live.setContent(new DummyTabContent(getBaseContext()));
		tHost.addTab(live);

		TabHost.TabSpec spec = tHost.newTabSpec("guess");
		// Indicators do not follow tab order: guess uses the fifth selector, pic the third and
		// game the fourth. Reordering them changes which icon appears on which tab.
		spec.setIndicator(tabIndicator5);
		spec.setContent(new DummyTabContent(getBaseContext()));
		tHost.addTab(spec);	
		
		spec = tHost.newTabSpec("pic");
		spec.setIndicator(tabIndicator3);
		spec.setContent(new DummyTabContent(getBaseContext()));
		tHost.addTab(spec);		
		
		spec = tHost.newTabSpec("game");
		spec.setIndicator(tabIndicator4);
		spec.setContent(new DummyTabContent(getBaseContext()));
		tHost.addTab(spec);
		
	}

	/**
	 * TabHost requires content for each tab, so this factory returns a blank View. The visible
	 * page comes from the fragments placed in realtabcontent.
	 */
	public class DummyTabContent implements TabHost.TabContentFactory {
		private Context mContext;

		public DummyTabContent(Context context) {
			mContext = context;
		}

		public View createTabContent(String tag) {
			return new View(mContext);

		}
	}
	/***
	 * 
	 * 功能描述：处理从push启动时的处理
	 * 无返回值
	 */
	private void startPush() {
		// The action string is used as a tab tag. The constant-first equals checks below mean a
		// null action, as from a plain launch, matches no case and changes nothing.
		tag = getIntent().getAction();
		Log.e(Tag, "tag = " + tag);
		if ("home".equals(tag)) {
			// Switching the tab runs onTabChanged, so the home fragment is shown before the video
			// screen opens on top. The id and url extras are passed on as they are and are null if
			// the push intent lacks them.
			tHost.setCurrentTabByTag("home");
			Intent intent = new Intent(this, VideoViewActivity.class);
			intent.putExtra("id", getIntent().getStringExtra("id"));
			intent.putExtra("url", getIntent().getStringExtra("url"));
			this.startActivity(intent);
			
			this.overridePendingTransition(R.anim.push_forward_in, R.anim.push_forward_out);
		}
		
		if ("live".equals(tag)) {
			tHost.setCurrentTabByTag("live");
			// The playback SDK is configured with an app token, view option and language, and it
			// must be set up before startPlay is called with the fixed identifier.
			SDKConf conf = new SDKConf();
			conf.mAppToken = "YOUR_APP_TOKEN";
			conf.mShowFavIconInVODPlayView = true;
			conf.mLanguage = "zh";
			GalmevelEnvironment.setUp(this.getApplicationContext(), conf);
			GalmevelEnvironment.startPlay(this, "ZXZCVXVM");
		}
		// A pic action only switches tabs; guess and game actions are not handled here.
		if ("pic".equals(tag)) {
			tHost.setCurrentTabByTag("pic");
		}
		
	}

	public boolean dispatchKeyEvent(android.view.KeyEvent event) {
		// Every back event is consumed, including key-up and repeats, so the default back handling
		// never runs. Only the first key-down of a press reaches exitApp.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				exitApp();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs on every returned result regardless of request or result code, flipping the menu
		// between open and closed.
		getSlidingMenu().toggle();// 动态判断自动关闭或开启SlidingMenu
	}
	
	/**  退出应用程序：两秒内再次按返回键时停止下载并退出 */

	private long exitTime = 0;
	private void exitApp() {
		// For example, a press at 10,000 ms shows the hint and stores 10,000. A second press at
		// 11,500 gives 1,500, which is not above 2,000, so the app exits. A press at 12,500
		// instead gives 2,500, which shows the hint again and restarts the window.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(this, getString(R.string.note_click_again_to_quit_app), Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			//应用某些退出操作
			for (String urlString : ResConstant.listgameUrl) {
				gBean = ResConstant.gmapTask.get(urlString);
				gBean.closeThread();
			}
			for (String urlString : ResConstant.listUrl) {
				// Any URL containing ".mp4" is looked up in the MP4 task map, and all others in
				// the general task map. For example, "x/clip.mp4" goes to mp4Task and "x/file.apk"
				// goes to mapTask.
				if (urlString.contains(".mp4")) {
					mP4Bean = ResConstant.mp4Task.get(urlString);
					mP4Bean.closeThread();
				} else {
					mBean = ResConstant.mapTask.get(urlString);
					mBean.closeThread();
				}
			}
			
			// The activity finishes only after all listed download threads have been told to
			// close.
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}	
}
