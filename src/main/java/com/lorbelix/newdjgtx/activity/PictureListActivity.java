/*
 * Shows a 3D image gallery for one item whose "id" and "name" arrive in the launching Intent.
 * onCreate runs init first, because it sets the presenter and tag that initcache needs. initcache
 * then reads any cached JSON for the item's URL, turns it into the static images array and posts
 * it to the handler. It then calls initdata, which checks on a background thread whether a fresh
 * fetch is needed. Every UI change goes through the handler's codes 0–3 on the main thread.
 * Tapping an image opens PictureDetailActivity with the shared array and the tapped position.
 */
package com.lorbelix.newdjgtx.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.adapter.ImageAdapter;
import com.lorbelix.newdjgtx.bean.EmceeBean;
import com.lorbelix.newdjgtx.bean.PhotoDetailBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.widget.Gallery3DWidght;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.util.List;

import org.json.JSONObject;

/**
 * PictureListActivity 图片列表展示页面
 *
 */
public class PictureListActivity extends BaseActivity{
	/**
	 * Static, so it is shared by all instances; setUrls, handler case 0 and initcache all
	 * overwrite it, and clearUrls nulls it.
	 */
	private static String[] images;
	private int num;
	private String url;
	private Presenter presenter=null;
	protected List<PhotoDetailBean> list;
	private JSONObject cachedJson;
	private JsonParser jsonParser;
	private CacheDBUtil cacheDB=null;
	/**
	 * Public static, so the gallery of the most recently created instance is reachable from
	 * outside the activity.
	 */
	public static Gallery3DWidght galleryFlow;
	private Intent intent;
	private String id;
	private String name;
	static Bitmap[] maps;
	private List<EmceeBean> icons;
	private LinearLayout ll_jiazai;
	private final static String Tag="PictureListActivity";
	private String position;
	private String tag;
	private Context context;
	public static void setUrls(String[] images) {
		PictureListActivity.images = images;
	}
	public static void clearUrls() {
		if (images != null) {
			images = null;
		}
	}
	public static String[] getStringUrls() {
		return images;
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_list);
		init();
		initcache();
		galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent=new Intent(PictureListActivity.this,PictureDetailActivity.class);
				intent.putExtra("id", tag);//传递id值
				intent.putExtra("position", position);
				intent.putExtra("images", images);
				intent.putExtra("name", name);
				startActivity(intent);
				overridePendingTransition(R.anim.push_forward_in, R.anim.push_forward_out);
			}
		});
		galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	/**
	 * Must run after init, since presenter and tag are read here; on any outcome it ends by
	 * calling initdata.
	 */
	private void initcache() {
		ll_jiazai.setVisibility(View.GONE);
		cacheDB = new CacheDBUtil(this);
		jsonParser = JsonParser.getJsonParserInterface();
		try {
			url = presenter.setNetWorkUrl(this, "emcee_info", tag, "id");//设置网络地址
			// Stored in a field because initdata's background thread reads it: 0 means no cached
			// row, so a fetch is forced.
			num = cacheDB.SelectItemNum(url);//查看对应数据库数据
			
			if(num>0){
				String content = cacheDB.SelectItemContent(url);
				cachedJson = jsonParser.getJsonObjectForString(content);
				if(cachedJson!=null){					
					List<?> list=jsonParser.ParseJsonString(JsonParser.PHOTODETAIL, cachedJson);
					if(list!=null){
						images = new String[list.size()];
						for(int i=0;i<list.size();i++){
							PhotoDetailBean bean = (PhotoDetailBean) list.get(i);
							// Takes the icon at index 2 of each bean; a bean with fewer than three
							// icons throws, and the catch below posts code 2.
							images[i]=bean.getIcons()[2];
						}
						if (images!=null) {
							Message msg=new Message();
							msg.what=0;
							msg.obj=images;
							handler.sendMessage(msg);
						}
					}
				}
			}
		} catch (Exception e) {
			// Only hides the loading view; initdata still runs after the try, so a broken cache
			// does not stop the network refresh.
			handler.sendEmptyMessage(2);
			e.printStackTrace();
		}
		initdata();
	}
	private void init() {
		galleryFlow = (Gallery3DWidght) findViewById(R.id.gallery);
		ll_jiazai = (LinearLayout) findViewById(R.id.ll_jiazai);
		TitleWidget titleW = (TitleWidget) findViewById(R.id.myTitle);
		presenter= Presenter.sharePresenter();
		intent=getIntent();
		// The "id" extra is used both to build the request URL and as the "id" passed on to the
		// detail screen.
		tag = intent.getStringExtra("id");
		name = intent.getStringExtra("name");
		titleW.setTitleText(name);
		Log.e(Tag, "tag = "+tag);
	}
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what)
			{
			case 0:
				ll_jiazai.setVisibility(View.GONE);
				galleryFlow.setVisibility(View.VISIBLE);
				images = (String[]) msg.obj;
				if (images!=null) {
					ImageAdapter adapter = new ImageAdapter(PictureListActivity.this,images);
					galleryFlow.setAdapter(adapter);
				}
				break;
			case 1:
				ll_jiazai.setVisibility(View.VISIBLE);
				break;
			case 2:
				ll_jiazai.setVisibility(View.GONE);
				break;
			case 3:
				ll_jiazai.setVisibility(View.GONE);
				Toast.makeText(PictureListActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	private void initdata() {
		// Runs before the thread starts, so the images check below sees a non-null array only if
		// it is set again during SelectAction; a cache message already queued still restores
		// images from its msg.obj.
		clearUrls();
		new Thread() {
			public void run() {
				try {
					ResConstant.isUpdate=presenter.isUpdate(PictureListActivity.this, cacheDB, ResConstant.updateinterface, url);
					// Example: with 3 cached rows and no update due, nothing is fetched and the
					// cached gallery stays.
					if (num==0||ResConstant.isUpdate==true) {
						handler.sendEmptyMessage(1);
						list=(List<PhotoDetailBean>) presenter.SelectAction(PictureListActivity.this, 1, tag+"", "pic_info");
						if (images!=null) {
							Log.e(Tag, "image = "+images.length);
							Message msg=new Message();
							msg.what=0;
							msg.obj=images;
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(2);
					e.printStackTrace();
				}
			}
		}.start();
	}
	@Override
	protected void onDestroy() {
		// Releases the cache database opened in initcache.
		if(cacheDB!=null)
			cacheDB.DestroyDB();
		super.onDestroy();
	}
}
