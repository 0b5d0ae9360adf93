/*
 * Search screen that first shows a floating cloud of hot keywords, then a result list. initcache
 * shows keywords from the cached "search_hot" response. binddata refreshes them on a background
 * thread when the presenter reports an update is due. A keyword tap, the search button or an
 * editor key event each reset paging to 1 and clear the results. They then show the loading view
 * (code 3) and post code 0 or code 1 from a worker thread. doWork queues a video for download. It
 * skips URLs already queued or already finished, records the entry in the nodownload table, and
 * starts an M3U8 or MP4 task that is registered in the ResConstant maps.
 */
package com.lorbelix.newdjgtx.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.bean.DownLoadBigBean;
import com.lorbelix.newdjgtx.bean.DownLoadMP4Bean;
import com.lorbelix.newdjgtx.bean.KeyWordBean;
import com.lorbelix.newdjgtx.bean.VideoInfoBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.util.M3UParser;
import com.lorbelix.newdjgtx.widget.CycleListWidget;
import com.lorbelix.newdjgtx.widget.KeywordsFlow;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.util.List;

import org.json.JSONObject;

/**
 * SearchActivity 搜索视频列表页面
 *
 */
public class SearchActivity extends BaseActivity{
	private KeywordsFlow keywordlist;
	private EditText editText;
	private TitleWidget title;
	private TextView titleText;
	private Button titleSearch;
	private Presenter presenter=null;
	protected List<VideoInfoBean> list;
	private String id;
	protected static List<KeyWordBean> klist;
	public  Button search;
	/**
	 * Static so the static addItem can append to it; it points at the list of whichever instance
	 * ran init last.
	 */
	private static CycleListWidget searchlist;
	private CacheDBUtil cacheDB=null;
	private JsonParser jsonParser;
	private JSONObject cachedJson;
	private String url;
	private LinearLayout ll_jiazai;
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Code 0 shows the result list and refreshes it, 1 returns to the keyword cloud with a "no
	 * more data" toast, 2 fills and animates the keyword cloud from klist, and 3 shows only the
	 * loading view.
	 */
	private Handler handler=new Handler(){
		
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				keywordlist.setVisibility(View.GONE);
				ll_jiazai.setVisibility(View.GONE);
				searchlist.setVisibility(View.VISIBLE);
				searchlist.setVideoListAdapter();
				searchlist.notifyUI();
				break;
			case 1:
				ll_jiazai.setVisibility(View.GONE);
				searchlist.setVisibility(View.GONE);
				keywordlist.setVisibility(View.VISIBLE);
				Toast.makeText(SearchActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				keywordlist.setDuration(800l);
				keywordlist.setVisibility(View.VISIBLE);
				ll_jiazai.setVisibility(View.GONE);
				searchlist.setVisibility(View.GONE);
				feedKeywordsFlow(keywordlist, klist);
				keywordlist.go2Show(1);
				
				break;
			case 3:
				keywordlist.setVisibility(View.GONE);
				searchlist.setVisibility(View.GONE);
				ll_jiazai.setVisibility(View.VISIBLE);
				break;
			}
		};
	};
	private DBHelper mHelper;
	private SQLiteDatabase db;
	private GTVApplication app;
	/**
	 * The database and loading view are set up before init; initcache must precede binddata,
	 * because binddata uses the url and cacheDB that initcache creates.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		app=(GTVApplication)getApplication();
		mHelper=new DBHelper(this);
		presenter=Presenter.sharePresenter();
		db=mHelper.getWritableDatabase();
		ll_jiazai = (LinearLayout) findViewById(R.id.ll_jiazai);
		init();
		initcache();
		binddata();
		initListener();
		
	}
	private void initcache() {
		cacheDB = new CacheDBUtil(this);
		jsonParser = JsonParser.getJsonParserInterface();
		url = presenter.setNetWorkUrl(this, "search_hot", null, null);
		// The save flag given to cacheDB depends on whether a row for this URL already exists.
		if(cacheDB.SelectItemNum(url)>0){
			cacheDB.setSave(false);
			String content = cacheDB.SelectItemContent(url);
			cachedJson = jsonParser.getJsonObjectForString(content);
			if(cachedJson!=null){
				klist=(List<KeyWordBean>) jsonParser.ParseJsonString(JsonParser.KEYWORD, cachedJson);
				if (klist!=null) {
					// The handler reads the static klist when it runs code 2, so a later
					// assignment by binddata replaces what gets shown.
					handler.sendEmptyMessage(2);
				}
			}
		}else{
			cacheDB.setSave(true);
		}
	}
	private void initListener() {
		keywordlist.setOnItemClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only TextView children carry a keyword; it is captured as final so the worker
				// thread can use it.
				if (v instanceof TextView) {
					final String keyword=((TextView)v).getText().toString();
					editText.setText(keyword);
					// Paging is reset to 1 before every new query, so results start from the first
					// page.
					presenter.setPage(1);
					searchlist.cleanList();
					handler.sendEmptyMessage(3);
					new Thread(){
						public void run() {
							try {
								// A null list or any exception posts code 1, which brings back the
								// keyword cloud with a toast.
								list=(List<VideoInfoBean>) presenter.SelectAction(SearchActivity.this, 1, keyword, "");
								if (list!=null) {
									handler.sendEmptyMessage(0);
								}else{
									handler.sendEmptyMessage(1);
								}
							} catch (Exception e) {
								handler.sendEmptyMessage(1);
							}
						};
					}.start();
					Log.e("Search", keyword);
				}
			}
		});
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				presenter.setPage(1);
				searchlist.cleanList();
				
				handler.sendEmptyMessage(3);
				new Thread() {
					public void run() {
						try {
							list=(List<VideoInfoBean>) presenter.SelectAction(SearchActivity.this, 1, editText.getText().toString(), "");
							// Holds the loading view one extra second after the fetch returns; the
							// keyword-tap path has no such delay.
							Thread.sleep(1000l);
							if (list!=null) {
								handler.sendEmptyMessage(0);
							}else{
								handler.sendEmptyMessage(1);
							}
						} catch (Exception e) {
							handler.sendEmptyMessage(1);
						}
					}
				}.start();
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
					// Searches only when a KeyEvent is present; editor actions delivered with a
					// null event do nothing. Returning false leaves the editor's default handling
					// in place.
					if (event!=null) {
						
						presenter.setPage(1);
						searchlist.cleanList();
						handler.sendEmptyMessage(3);
						new Thread() {
							public void run() {
								try {
									list=(List<VideoInfoBean>) presenter.SelectAction(SearchActivity.this, 1, v.getText().toString(), "");
									Thread.sleep(1000l);
									if (list!=null) {
										handler.sendEmptyMessage(0);
									}else{
										handler.sendEmptyMessage(1);
									}
								} catch (Exception e) {
									handler.sendEmptyMessage(1);
								}
							}
						}.start();
					}
				return false;
			}
		});
	}
	private void binddata() {
		new Thread() {
			public void run() {
				try {
					// Keywords are fetched only when the update flag is true. With no cache and no
					// update due, the cloud stays empty.
					ResConstant.isUpdate=presenter.isUpdate(SearchActivity.this, cacheDB, ResConstant.updateinterface, url);
					if (ResConstant.isUpdate==true) {
						handler.sendEmptyMessage(3);
						klist=(List<KeyWordBean>) presenter.SelectAction(SearchActivity.this, 1, "", "keyword");
						if (klist!=null) {
							handler.sendEmptyMessage(2);
						}else{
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
		title = (TitleWidget) findViewById(R.id.myTitle);
		titleText = (TextView) findViewById(R.id.titleText);
		titleSearch=(Button)findViewById(R.id.titleSearch);
		editText=(EditText)findViewById(R.id.editText1);
		search=(Button) findViewById(R.id.search);
		searchlist=(CycleListWidget) findViewById(R.id.cl_search);
		keywordlist=(KeywordsFlow)findViewById(R.id.frameLayout1);
	}
	/**
	 * Delegates to the static searchlist, so it needs init to have run in some instance first.
	 */
	public static void addItem(String id,String pic,String title,String datetime,String click,String video,String timechar) {
		searchlist.addItem(id, pic, title, datetime, click, video, timechar);
	}
	/**
	 * Each keyword name is fed to the cloud in list order; the list must be non-null, which the
	 * callers check before posting code 2.
	 */
	private static void feedKeywordsFlow(KeywordsFlow keywordsFlow,List<KeyWordBean> list) {
	     /** feed keywords in sequence */
		for (int i = 0; i < list.size(); i++) {
			keywordsFlow.feedKeyword(list.get(i).getName());
	        } 
	}
	/**
	 * Two duplicate checks both set isHas. The first matches url against queued URLs, ignoring
	 * case. The second matches filePath against finished downloads: for M3U8 that is external
	 * storage + "/test/" + the formatted name, otherwise the name itself.
	 */
	public void doWork(String url, String name, String id, boolean  isM3U8) {
		String filePath;
		this.id = id;
		boolean isHas=false;
		for(String urlString:ResConstant.listUrl){
			if(url.equalsIgnoreCase(urlString)){
				Toast.makeText(this, "已存在缓存列表", Toast.LENGTH_SHORT).show();
				isHas=true;
				break;
			}
		}
		if(isM3U8){
			String filename = M3UParser.formatPathM3U8Name(url);
			Log.e("Tag", "filename = "+filename);
			filePath = Environment.getExternalStorageDirectory()+"/test/"+filename;
		}else{
			filePath = name;
		}
		for(String donePath:ResConstant.hasDownListUrl){
			if(donePath.equalsIgnoreCase(filePath)){
				Toast.makeText(this, "视频已缓存完成", Toast.LENGTH_SHORT).show();
				isHas = true;
				break;
			}
		}
		if (!isHas) {
			Toast.makeText(this, "已加入缓存列表", Toast.LENGTH_SHORT).show();
			String sql="INSERT INTO nodownload(name, fileurl)values(?,?)";
			// The row is written before the task starts, and url is added to listUrl so a second
			// call for the same url is caught by the first check.
			db.execSQL(sql, new Object[]{name,url});
			if (isM3U8) {
				ResConstant.listUrl.add(url);
				DownLoadBigBean bigBean=new DownLoadBigBean(app,this,url,name,id,false);
				Log.e("----->", "M3U8 name is "+name);
				bigBean.setDownLoad(true);
				bigBean.downM3U8(url);
				// Tasks are kept keyed by url: M3U8 tasks in mapTask, MP4 tasks in mp4Task.
				ResConstant.mapTask.put(url,bigBean);
			} else {
				ResConstant.listUrl.add(url);
				DownLoadMP4Bean downLoadMP4Bean=new DownLoadMP4Bean(app,this,url,name,id);
				Log.e("----->", "MP4 name is "+name);
				downLoadMP4Bean.startDownLoad();
				ResConstant.mp4Task.put(url,downLoadMP4Bean);
			}
			
		}
	}
	@Override
	protected void onStop() {
		// Resets the shared presenter's paging so the next screen using it starts at page 1.
		presenter.setPage(1);
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		if(cacheDB!=null)
			cacheDB.DestroyDB();
		super.onDestroy();
	}
}
