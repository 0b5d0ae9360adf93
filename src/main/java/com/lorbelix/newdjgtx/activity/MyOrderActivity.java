/*
 * Shows a ranked list of accounts, each with a head picture, a win/loss record and a place, filled
 * first from a cached JSON response and then refreshed from the network. onCreate wires the views
 * and helpers, then initcache fills molist from the cache row keyed by the request url, then
 * initData fetches fresh rows on a worker thread. The fetched rows reach the main-thread handler,
 * which stores them in molist and rebuilds the list. OrderAdapter reads molist directly, so an
 * adapter is only attached once molist is set. setListViewHeightBasedOnChildren sizes a ListView
 * so that it shows every row without scrolling.
 */
package com.lorbelix.newdjgtx.activity;

import android.content.Context;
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
import android.widget.TextView;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.bean.MyGuessBean;
import com.lorbelix.newdjgtx.bean.MyOrderBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.database.DBHelper;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.widget.TitleWidget;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyOrderActivity extends BaseActivity implements
		View.OnClickListener{
	private static final String Tag = "MyVideoActivity";
	private LinearLayout llDownloadLayout;
	static List<Map<String, String>> list = null;
	
	static SQLiteDatabase db = null;
	DBHelper mHelper = null;
	static Cursor cursor = null;
	private static ListView hasdownloadItemView = null;
	private ListView lv_myorder;
	private Presenter presenter;
	private CacheDBUtil cacheDB;
	private int num;
	private String url;
	private JsonParser jsonParser;
	private JSONObject jsonObject;
	private OrderAdapter orderAdapter;
	/**
	 * Written only on the main thread, by initcache and by the handler, and read by OrderAdapter
	 * each time a row is drawn.
	 */
	protected List<MyOrderBean> molist;
	protected List<MyGuessBean> mglist;
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. Only what == 1
	 * takes the fetched list as molist and rebuilds the list; the 2 sent on failure falls to
	 * default and does nothing.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				molist = (List<MyOrderBean>) msg.obj;
				setMyAdapter();
				break;

			default:
				break;
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder);
		// The order matters: initView creates presenter, cacheDB and jsonParser, which initcache
		// uses, and initcache sets url, which initData reads.
		initView();
		initcache();
		initData();
	}

	/**
	 * Builds the "jc_order" request url and uses it as the cache key. When a cached row exists, it
	 * parses the stored content into molist and shows it at once, calling setSave(false); with no
	 * cached row it calls setSave(true).
	 */
	private void initcache() {
		url = presenter.setNetWorkUrl(MyOrderActivity.this, "jc_order", null,null);
		num = cacheDB.SelectItemNum(url);
			if (num > 0) {
				cacheDB.setSave(false);
				String content = cacheDB.SelectItemContent(url);
				jsonObject = jsonParser.getJsonObjectForString(content);
				// If the stored content does not parse, or parses to null, no adapter is attached
				// and the list stays blank until the network result arrives.
				if (jsonObject!=null) {
				molist = (List<MyOrderBean>) jsonParser.ParseJsonString(JsonParser.MYORDER, jsonObject);
				if (molist!=null) {
					setMyAdapter();
				}
			}
		}else{
			cacheDB.setSave(true);
		}
	}

	/**
	 * A new adapter is made on each call; it reads molist when rows are drawn, so molist must
	 * already be non-null.
	 */
	protected void setMyAdapter() {
		orderAdapter = new OrderAdapter(this);
				lv_myorder.setAdapter(orderAdapter);
	}

	private void initData() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs off the main thread. The live adapter reads molist, so the fetched list is
				// handed to the handler with message 1, which assigns it and draws. That message is
				// sent only for a non-empty result.
				try {
					// The result is also kept in the static ResConstant.isUpdate; when it is false
					// nothing is fetched and the cached rows stay on screen.
					ResConstant.isUpdate = presenter.isUpdate(MyOrderActivity.this, cacheDB, ResConstant.updateguessinterface, url);

				if (ResConstant.isUpdate) {
					List<MyOrderBean> fetched = (List<MyOrderBean>) presenter.SelectAction(MyOrderActivity.this, 1, ""
							, "jc_order");
						// A null result throws here and lands in the catch, which sends message 2;
						// an empty result sends nothing, so the cached rows remain.
						if (fetched.size()>0) {
							handler.obtainMessage(1, fetched).sendToTarget();
						}
				}
				} catch (Exception e) {
					e.printStackTrace();
				handler.sendEmptyMessage(2);
				}
			}
		}).start();

	}

	private void initView() {
		TitleWidget title = (TitleWidget) findViewById(R.id.myTitle);
		setTitleAndNav(26, title);
		lv_myorder = (ListView) findViewById(R.id.lv_myorder);
		presenter= Presenter.sharePresenter();
		cacheDB = new CacheDBUtil(this);
		jsonParser=JsonParser.getJsonParserInterface();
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
	/**
	 * One row per molist entry, with the position used as the item id.
	 */
	class OrderAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		public OrderAdapter(Context context){
			this.mInflater = LayoutInflater.from(MyOrderActivity.this);
		}

		@Override
		public int getCount() {
			Log.e(Tag, molist.size() + "");
			return molist.size();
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
			// Inflates and looks up the child views only for a new row; a recycled row reuses the
			// holder stored in its tag.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listitem_rank, null);
				holder.ranker_img = (ImageView) convertView.findViewById(R.id.iv_ranker_img);
				holder.account = (TextView) convertView.findViewById(R.id.tv_account);
				holder.record = (TextView) convertView.findViewById(R.id.tv_record);
				holder.rank = (TextView) convertView.findViewById(R.id.tv_rank);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			GTVApplication.mImageLoader.displayImage(molist.get(position).getHead_pic(), holder.ranker_img,
					GTVApplication.mOptions);
			String account = molist.get(position).getAccount();
			String correct = molist.get(position).getCorrect();
			String error = molist.get(position).getError();
			holder.account.setText(account);
			// For correct "7" and error "3" the text is "胜7 负3"; the place is the position plus
			// one, so the first row reads "第1名".
			holder.record.setText("胜"+correct+" 负"+error);
			holder.rank.setText("第"+(position+1)+"名");
			return convertView;
		}
	}
	public final class ViewHolder{
		public ImageView ranker_img;
		public TextView account;
		public TextView record;
		public TextView rank;
	}
	/**
	 * Measures each row with measure(0, 0), which puts no limit on either side, and adds the
	 * divider height between rows. For three rows of 100 px with a 2 px divider, the height is 300
	 * + 2 × 2 = 304.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {    
        ListAdapter listAdapter = listView.getAdapter();     
        if (listAdapter == null) {  
            return;  
        }  
        int totalHeight = 0;  
        int len = listAdapter.getCount();  
        for (int i = 0; i < len; i++) { 
            View listItem = listAdapter.getView(i, null, listView);  
            listItem.measure(0, 0);  
            totalHeight += listItem.getMeasuredHeight();  
        }  
  
        ViewGroup.LayoutParams params = listView.getLayoutParams();  
        params.height = totalHeight+ listView.getDividerHeight()*(listAdapter.getCount()-1);
        listView.setLayoutParams(params);  
    }

}
