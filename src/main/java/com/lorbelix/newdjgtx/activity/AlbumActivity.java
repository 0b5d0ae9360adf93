/*
 * Shows a list of videos for the id and type passed in the intent: it first fills the list from a
 * cached JSON response, then checks for newer data on a background thread. onCreate runs init,
 * which reads the views, intent extras and presenter, then initcache, which builds the request URL
 * and loads any cached items, then initValidata, which may fetch again. Every visibility change
 * goes through the static handler. The static views it touches are assigned in init, so they are
 * set before any message is sent from this class.
 */
package com.lorbelix.newdjgtx.activity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.lorbelix.newdjgtx.R;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.bean.VideoListBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.widget.CycleListWidget;
import com.lorbelix.newdjgtx.widget.MyListViewTwo;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AlbumActivity extends BaseActivity {

	MyListViewTwo listSeachVideo = null;
	String[] from = null;
	int[] to = null;
	protected static final Context context = null;
	static List<Map<String, Object>> searchList = null;
	String tag = null;
	private static CycleListWidget vlist = null;
	DBHelper mHelper = null;
	SQLiteDatabase db = null;
	Presenter presenter;
	static LinearLayout ll_jiazai ;
	int page;
	
	private String type;
	private CacheDBUtil cacheDB;
	private JSONObject cachedJson;
	private JsonParser jsonParser;
	private int num;
	private String url;
	private String mtitle;
	/**
	 * Message 0 hides the loading panel, shows the list and rebinds its adapter. Message 1 shows
	 * only the loading panel. Message 2 shows the list without rebinding it.
	 */
	public static Handler handler = new Handler(){
		public void handleMessage(Message msg){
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
				break;
			default:
				break;
			}
		}
	};
	/**
	 * The order matters: initcache needs the presenter, tag and type from init, and the thread in
	 * initValidata uses the url and cacheDB that initcache sets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_video);
		init();
		initcache();
		initValidata();
	}

	private void initcache() {
		cacheDB = new CacheDBUtil(this);
		String pageType;
		String needType;
		jsonParser = JsonParser.getJsonParserInterface();
		try{
			// Only type "1" selects a tag search keyed by id. Any other value, including null,
			// falls through to the id_type video list.
			if("1".equals(type)){
				pageType = "tag_search";
				needType = "id";
			}else{
				pageType = "video_list";
				needType = "id_type";
			}
			url = presenter.setNetWorkUrl(this, pageType, tag, needType);
			num = cacheDB.SelectItemNum(url);
			// A stored row for this URL turns saving off and is shown at once. A cache miss turns
			// saving on instead.
			if(num>0){
				cacheDB.setSave(false);
				String content = cacheDB.SelectItemContent(url);
				cachedJson = jsonParser.getJsonObjectForString(content);
				//开始读取本地文件对本地文件解析任务
				if(cachedJson!=null){
					List llist = jsonParser.ParseJsonString(JsonParser.ALBUM, cachedJson);
					if(llist!=null){
						// Beans are paired into two-column rows. For example, 5 beans give i = 0,
						// 2 and 4, and at i = 4 the right slot gets an empty bean, so the list has
						// 3 rows.
						for (int i=0;i<llist.size();i+=2){
							VideoListBean vb = (VideoListBean) llist.get(i);
							VideoListBean vb2;
							if(i+1<llist.size()){
								vb2 = (VideoListBean) llist.get(i+1);
							}else{
								vb2 = new VideoListBean("", "", "", "", "", "", "");
							}
							addItem(vb.getPic(), vb.getTitle(), vb.getId(), vb.getTimechar(), vb.getVideo(), vb2.getPic(), vb2.getTitle(), vb2.getId(), vb2.getTimechar(), vb2.getVideo());
						}
					}
					// This is sent whenever the cached JSON parsed, even if it yielded no list.
					handler.sendEmptyMessage(0);
				}
			}else{
				cacheDB.setSave(true);
			}
		}catch(Exception e){
			// Any failure while reading the cache still reveals the list, but without rebinding
			// it.
			handler.sendEmptyMessage(2);
		}
	}

	private void initValidata() {
		new Thread(){
			public void run(){
				try{
					// This runs off the main thread, so view changes are posted as handler
					// messages rather than made directly.
					ResConstant.isUpdate = presenter.isUpdate(AlbumActivity.this, cacheDB, ResConstant.updateinterface, url);
					// If no update is needed, no message is sent and the cached display stays as
					// it is.
					if(ResConstant.isUpdate){
						handler.sendEmptyMessage(1);
						// Page 1 is always requested here. Only whether the result is null decides
						// between rebinding the list and simply showing it.
						List fetched = presenter.SelectAction(AlbumActivity.this, 1, tag, type);
						if(fetched!=null){
							handler.sendEmptyMessage(0);
						}else{
							handler.sendEmptyMessage(2);
						}
					}
				}catch(Exception e){
					handler.sendEmptyMessage(2);
				}
			}
		}.start();
	}

	/**
	 * Adds one row holding two videos. It is static, so it works through the shared vlist field.
	 */
	public static void addItem(String bitmap1, String name1, String id1,
			String timechar1, String url1, String bitmap2, String name2,
			String id2, String timechar2, String url2) {
		vlist.addVideoItem(bitmap1, name1, id1, timechar1, url1,
				bitmap2, name2, id2, timechar2, url2);

	}

	private void init() {
		ll_jiazai = (LinearLayout) findViewById(R.id.ll_jiazai);
		TitleWidget myTitle = (TitleWidget) findViewById(R.id.myTitle);
		vlist = (CycleListWidget) findViewById(R.id.cl_search);
		mHelper = new DBHelper(this);//初始化数据库备用
		db = mHelper.getWritableDatabase();//初始化数据库
		presenter = Presenter.sharePresenter();
		page = presenter.getPage();
		tag = getIntent().getStringExtra("id");
		type = getIntent().getStringExtra("type");
		mtitle = getIntent().getStringExtra("name");
		String titleText;
		try {
			Log.e("----->", "在SearchVideoActivity中的StrTitle前");
			titleText = getIntent().getStringExtra("name");
			Log.e("----->", "在SearchVideoActivity中的StrTitle后" + titleText);
		} catch (Exception e) {
			titleText = null;
		}
		setTitleAndNav(12, myTitle);
		// A non-null name extra replaces the title set on the line above.
		if (titleText != null) {
			setTitleStr(myTitle, titleText);
		}
		Log.e("----->", "得到的tag为：" + tag);
	}


	@Override
	protected void onStop() {
		// The page count lives in the shared presenter, so it is reset when this screen stops.
		presenter.setPage(1);//把页面重置为1
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		cacheDB.DestroyDB();
		super.onDestroy();
	}

	
}
