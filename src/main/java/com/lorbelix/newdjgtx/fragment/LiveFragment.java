/*
 * Shows one day's TV live schedule as a list and lets the user pick another day from a popup strip
 * of date cells. onActivityCreated must run init first, because it creates the shared date, static
 * lists, presenter and popup layout. Then initcache fills the list from the cache database and
 * builds the URL. Then initValidata reuses that URL on a worker thread. Worker threads talk back
 * only through the handler's message codes, and the handler then binds or refreshes TVAdapter on
 * the main thread. The programme judged to be airing is marked selected, and its title is recorded
 * in nlist and shown in tvName. Tapping the header or that row starts the player SDK.
 */
package com.lorbelix.newdjgtx.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.bean.TVBean;
import com.lorbelix.newdjgtx.bean.TVLiveBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.DateString;
import com.lorbelix.newdjgtx.util.JsonParser;

import galmevel.MediaPlay.GalmevelEnvironment;
import galmevel.types.SDKConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LiveFragment extends Fragment{
	private ViewGroup mView;
	/**
	 * Row states stored under the "isSelect" key: ISSLELECT marks the airing row (highlighted,
	 * playing icon, tap plays), NOTSLELECT marks ordinary rows, and SLELECTNEXT only changes the
	 * text colour in getView.
	 */
	private static int ISSLELECT = 0;
	private static int NOTSLELECT = 1;
	private static int SLELECTNEXT = 2;
	static ListView list_tvlive = null;
	/**
	 * Static and shared with the static helpers; init replaces it each time the fragment's
	 * activity is created, and each network reload fills a new one for the adapter to take.
	 */
	static List<Map<String, Object>> list =null;
	/**
	 * Set in init and read by initcache and initValidata to get today's date string for the URL
	 * and the request.
	 */
	static DateString date = null;
	private  static TextView tvName = null;
	private TextView tvDate = null;
	private TextView tvWeek = null;
	private RelativeLayout playnow = null;
	private RelativeLayout selectDate = null;
	private ImageView iv_time;
	private View layout = null;
	private PopupWindow mPop = null;
	private LayoutInflater mInflater = null;
	private LinearLayout lldatelist;
	private LinearLayout ll_jiazai = null;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread. 1 binds the adapter for the first load, 2 reports a network
			// failure, 3 refreshes the adapter (binding it if no first load did), 4 empties the list; other codes are
			// ignored.
			switch (msg.what) {
			case 1:		
				ll_jiazai.setVisibility(View.GONE);
				list_tvlive.setVisibility(View.VISIBLE);
				setMyAdapter();
				break;
			case 2:
				ll_jiazai.setVisibility(View.GONE);
				showNotNet();
				break;
			case 3:
				ll_jiazai.setVisibility(View.GONE);
				list_tvlive.setVisibility(View.VISIBLE);
				adapter.setList(list);
				if (list_tvlive.getAdapter() == null) list_tvlive.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			case 4:
				list.clear();
				break;
			default:
				break;	
			}
		}				
	};
	private int screenWidth;
	private ArrayList<Map<String, String>> dlist;
	static private String day1;
	static private String day2;
	static private String month1;
	static private String month2;
	/**
	 * Titles of airing rows, added through addName. setMyAdapter shows only the first entry, so
	 * the list is rebuilt empty in init to keep an earlier load's title from winning.
	 */
	private static List<Map<String,String>> nlist=null;
	private CacheDBUtil cacheDB;
	private String url;
	private String url1;
	private String url2;
	private int itemNum;
	private JsonParser jsonParser;
	private JSONObject jsonObject;
	private List<TVBean> tvBeans;
	private boolean isLook = true;
	private Presenter presenter = null;
	TVAdapter adapter;
	public static final String Tag = "LiveFragment";
	private int id = 0;
	/**
	 * Builds the popup once from the date-strip layout inflated in init, then reuses it. A popup
	 * already showing is dismissed so the caller's showAsDropDown starts from a closed state.
	 */
	private void initPopWindow() {
		if(mPop == null){
			mPop = new PopupWindow(layout, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,false);			
			mPop.setOutsideTouchable(true);  
			mPop.setTouchable(true);
			mPop.setFocusable(true); 
			mPop.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_cycle));
		}
		if(mPop.isShowing()){
			mPop.dismiss();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When the view is created again for a reused fragment, the old view's children are
		// detached before a fresh layout replaces mView.
		if(mView!=null){
			mView.removeAllViewsInLayout();
		}
		mView = (ViewGroup) inflater.inflate(R.layout.fragment_tvlive, container, false);
		return mView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters: initcache needs date, presenter and list from init, and initValidata
		// needs the url and cacheDB set by initcache.
		init();
		initcache();
		initValidata();
		initListener();		
		super.onActivityCreated(savedInstanceState);		
	}
	
	private void initcache() {
		cacheDB = new CacheDBUtil(getActivity());
		jsonParser = JsonParser.getJsonParserInterface();
		url = presenter.setNetWorkUrl(getActivity(), "live_list", date.getStringDate()+"", "date");

		// A count above zero means a cached response exists for this exact URL. That lets the list
		// show something before the network answers.
		itemNum = cacheDB.SelectItemNum(url);
		if(itemNum > 0){
			// The save flag on cacheDB is set false on a cache hit and true on a miss, before the
			// worker thread in initValidata uses the same cacheDB.
			cacheDB.setSave(false);
			String content =cacheDB.SelectItemContent(url); 
			jsonObject = jsonParser.getJsonObjectForString(content);
			if(jsonObject!=null){
				List<TVBean> list = (List<TVBean>) jsonParser.ParseJsonString(JsonParser.TV, jsonObject);
				if(list.size()!=0){
					//取出当前的期数，下标
					int airingFlag=0;
					// Walks the first bean's programmes from the last index down to 0. For
					// example, with start values 900, 1000, 1100 and getTime() 1050, i=2 is not
					// selected, i=1 becomes ISSLELECT (airingFlag=2), and i=0 is not selected. The
					// list then holds them as 2,1,0, and the adapter's reversal shows 0,1,2 in
					// order.
					for(int i = list.get(0).getTvLiveBean().size()-1;i>=0 ;i--){

						TVLiveBean tv = list.get(0).getTvLiveBean().get(i);
						if(tv.getIntDate()>=new DateString().getTime()){
							addItem(tv.getTime(), tv.getTitle(), NOTSLELECT);
						}else {

							if(airingFlag == 0){
								airingFlag=i+1;

								addItem(tv.getTime(), tv.getTitle(), ISSLELECT);
								addName(tv.getTitle());
							}else{
								addItem(tv.getTime(), tv.getTitle(), NOTSLELECT);
							}
						}
					}	
				}
				// Sent only when the cached text parsed to a JSON object. An empty parsed list
				// still binds the adapter and hides the loading view.
				handler.sendEmptyMessage(1);
			}
		}else {
			cacheDB.setSave(true);
		}
	}
	/**
	 * getActivity() can be null when a worker thread's failure message arrives after the fragment
	 * has detached, so the toast is skipped then.
	 */
	protected void showNotNet() {
		if(getActivity()!=null)
			Toast.makeText(getActivity().getApplicationContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
	}
	 /**
	  * Appends to the static list that the adapter reads. Callers add rows newest-first so the
	  * adapter's reversed indexing shows them oldest-first.
	  */
	 public static void addItem(String time,String name,int isSelect){
	    	Map<String, Object> map = new HashMap<String, Object>();
	    	map.put("tv_live_time", time);
	    	map.put("tv_live_name", name);
	    	map.put("isSelect", isSelect);
	    	list.add(map);
	    	
		}
	/**
	 * Resets per-creation state, including id, isLook, a new date and empty static lists, because
	 * the static fields outlive any one fragment instance.
	 */
	private void init() {
		id = 0;
		isLook = true;
		date = new DateString();	
		nlist = new ArrayList<Map<String,String>>();
	    dlist = date.dateToWeek();
		tvDate = (TextView)mView.findViewById(R.id.tv_tvlive_title_time);
		playnow = (RelativeLayout) mView.findViewById(R.id.rl_playnow);
		screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

		// Sizes the play header to the screen width minus 10dp, with a 16:9 height. For example,
		// 1080px at density 3 gives x=1050 and a height of 9*1050/16=590 after integer division.
		int x = screenWidth-CommonUtil.dip2px(getActivity(), 10);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(x,9*x/16);
		lp.setMargins(CommonUtil.dip2px(getActivity(), 5), CommonUtil.dip2px(getActivity(), 5),
				CommonUtil.dip2px(getActivity(), 5), CommonUtil.dip2px(getActivity(), 5));
		playnow.setLayoutParams(lp);
		tvName = (TextView) mView.findViewById(R.id.textView2);
		
		selectDate = (RelativeLayout) mView.findViewById(R.id.rl_datetime);
		iv_time = (ImageView) mView.findViewById(R.id.iv_time);
		ll_jiazai = (LinearLayout) mView.findViewById(R.id.ll_jiazai);
		tvDate.setText(date.getStringDate());
		Log.e(Tag, "date = " + date.getStringDate());
		presenter = Presenter.sharePresenter();
	    list_tvlive = (ListView) mView.findViewById(R.id.listview_tvlive);
	    list = new ArrayList<Map<String, Object>>();
	    adapter = new TVAdapter();
	    mInflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
	    // The popup content is inflated here, once per init, and setDateList fills its ll_datelist
	    // row before initPopWindow wraps it.
	    layout = mInflater.inflate(R.layout.window1, null);
	    lldatelist = (LinearLayout) layout.findViewById(R.id.ll_datelist);
	    setDateList();
	}
	private void initValidata(){
		new Thread(){
			public void run() {
				try {
					// isUpdate runs off the main thread because it may reach the network. Its
					// result goes to the static ResConstant.isUpdate, which other code can read.
					ResConstant.isUpdate = presenter.isUpdate(getActivity(), cacheDB, ResConstant.updateinterface, url);
					if(ResConstant.isUpdate){
							// The static list is replaced before SelectAction runs, so the message
							// 1 handler binds whatever that call left in the new list. Any
							// exception posts message 2 instead.
							list = new ArrayList<Map<String, Object>>();
							tvBeans = (List<TVBean>) presenter.SelectAction(getActivity(), 1, date.getStringDate()+"" , "live");
						handler.sendEmptyMessage(1);
						}
				} catch (Exception e) {						
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}.start();
	}
	private void initListener() {
		playnow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The SDK is configured on every tap, not just once, and the same setup is
				// repeated in the list's item handler.
				SDKConf conf = new SDKConf();
				conf.mAppToken = "YOUR_GALMEVEL_APP_TOKEN";
				conf.mShowFavIconInVODPlayView = true;
				conf.mLanguage = "zh";
					
				GalmevelEnvironment.setUp(getActivity().getApplicationContext(), conf);
				GalmevelEnvironment.startPlay(getActivity(), "ZXZCVXVM");
			}
		});
		selectDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initPopWindow();
				mPop.showAsDropDown(v);
				iv_time.setBackgroundResource(R.drawable.time2);
				// A new dismiss listener replaces the previous one on each open. It restores the
				// clock icon that was swapped for the open-state icon just above.
				mPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {						
						iv_time.setBackgroundResource(R.drawable.time);
					}
				});
			}
		});
		list_tvlive.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reverses the position exactly as TVAdapter.getView does, so the tapped row maps
				// to the same map. The cast assumes "isSelect" holds an Integer, as addItem stores
				// it.
				int isSelect = (Integer) list.get(list.size()-1-position).get("isSelect");
				if(isSelect == ISSLELECT ){
					SDKConf conf = new SDKConf();
					conf.mAppToken = "YOUR_GALMEVEL_APP_TOKEN";
					conf.mShowFavIconInVODPlayView = true;
					conf.mLanguage = "zh";
					GalmevelEnvironment.setUp(getActivity().getApplicationContext(), conf);
					GalmevelEnvironment.startPlay(getActivity(), "ZXZCVXVM");
				}else if(isSelect == NOTSLELECT ){
					// A tapped ordinary row turns off the ListView's clickable flag. SLELECTNEXT
					// rows fall through with no action.
					list_tvlive.setClickable(false);
				}
			}
		});
	}
	protected void setDateList(){
		int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		for(int i = 0;i < dlist.size();i++){
			final LinearLayout linearLayout = new LinearLayout(getActivity());
			// Each day cell takes one seventh of the screen width, so seven entries in dlist fill
			// the strip.
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(width/7, LayoutParams.WRAP_CONTENT);					

			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.setLayoutParams(lp2);
			
			TextView tv1 = new TextView(getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);					
			lp.setMargins(dip2px(2f), dip2px(2f), dip2px(2f), dip2px(2f));
			tv1.setGravity(Gravity.CENTER_HORIZONTAL);
			tv1.setLayoutParams(lp);
			tv1.setText(dlist.get(i).get("week"));
			tv1.setTextColor(Color.BLACK);
			
			TextView tv2 = new TextView(getActivity());
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);					
			lp1.setMargins(dip2px(2f), dip2px(2f), dip2px(2f), dip2px(2f));
			tv2.setGravity(Gravity.CENTER_HORIZONTAL);
			tv2.setLayoutParams(lp1);
			tv2.setTextColor(Color.BLACK);
			final String date = dlist.get(i).get("date");
			// Shows the date string without its first five characters. The full string is kept in
			// the final local date for the click handler and URL.
			tv2.setText(dlist.get(i).get("date").substring(5));
			
			linearLayout.addView(tv1);
			linearLayout.addView(tv2);
			linearLayout.setBackgroundResource(R.drawable.shape);
			// The index tag lets each cell's click handler find every sibling with findViewWithTag
			// and reset its background before highlighting itself.
			linearLayout.setTag(i);
			lldatelist.addView(linearLayout);
			linearLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cacheDB = new CacheDBUtil(getActivity());
					// Clears the shared list in place so the cached or fetched rows for the picked
					// day replace the previous day's rows.
					list.clear();
					tvDate.setText(date);	
					for(int i = 0;i < dlist.size();i++){
						((LinearLayout)lldatelist.findViewWithTag(i)).setBackgroundResource(R.drawable.shape);
					}
					linearLayout.setBackgroundResource(R.drawable.shape_select1);
					url = presenter.setNetWorkUrl(getActivity(), "live_list", date, "date");
					itemNum = cacheDB.SelectItemNum(url);
					if(itemNum > 0){
						String content =cacheDB.SelectItemContent(url); 
						jsonObject = jsonParser.getJsonObjectForString(content);
						if(jsonObject!=null){
							List<TVBean> list = (List<TVBean>) jsonParser.ParseJsonString(JsonParser.TV, jsonObject);
							if(list.size()!=0){
								// Airing detection runs only when the picked date equals today's
								// date string. For other days, every programme is added as
								// NOTSLELECT in the same reversed order.
								if(new DateString().getStringDate().equals(date)){
									int airingFlag=0;
									for (int i = list.get(0).getTvLiveBean().size()-1;i>=0 ;i--) {
										TVLiveBean tv = list.get(0).getTvLiveBean().get(i);
										if(tv.getIntDate()>=new DateString().getTime()){
											addItem(tv.getTime(), tv.getTitle(), NOTSLELECT);
										}else {
											if(airingFlag == 0){
												airingFlag=i+1;
												addItem(tv.getTime(), tv.getTitle(), ISSLELECT);
												addName(tv.getTitle());
											}else{
												addItem(tv.getTime(), tv.getTitle(), NOTSLELECT);
											}
										}
									}
								
								}else{
									for (int i = list.get(0).getTvLiveBean().size()-1;i>=0 ;i--) {
										TVLiveBean tv = list.get(0).getTvLiveBean().get(i);
										addItem(tv.getTime(), tv.getTitle(), NOTSLELECT);
									}
								}
							}
							// Message 3, unlike message 1, keeps an already bound adapter and only
							// hands it the current list and notifies it.
							handler.sendEmptyMessage(3);
						}
					  }				
						new Thread(){
							public void run() {
								try {
									ResConstant.isUpdate = presenter.isUpdate(getActivity(), cacheDB, ResConstant.updateinterface, url);
									// Fetches when there was no cached row for this day or the
									// update check says the data is stale. itemNum is the field,
									// read when the thread runs.
									if(itemNum==0 || ResConstant.isUpdate){
										// The new list is what message 3 passes to the adapter. A
										// null result posts 5, which the handler's switch ignores.
										list = new ArrayList<Map<String, Object>>();
										tvBeans = (List<TVBean>) presenter.SelectAction(getActivity(), 1, date , "date_select");
										if(tvBeans!=null){
											handler.sendEmptyMessage(3);
										}else {
											handler.sendEmptyMessage(5);
										}
									}
							   } catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(2);
								}
								
							}
						}.start();						
				}
			});
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void setMyAdapter() {
		 	// Puts the first recorded airing title in the header, then binds the adapter to the
		 	// current static list.
		 	if(nlist.size()>0)
			tvName.setText(nlist.get(0).get("title").toString());
			adapter.setList(list);	
			list_tvlive.setAdapter(adapter);
			adapter.notifyDataSetChanged();
	
	    }
	
    class TVAdapter extends BaseAdapter {
    	List<Map<String, Object>> listAdapter;
    	public TVAdapter() {
		}
		public void setList(List<Map<String, Object>> listAdapter){
    		this.listAdapter = listAdapter;    		
    	}
		@Override
		public int getCount() {
			return listAdapter.size();
		}

		@Override
		public Object getItem(int position) {		
			// Reverses the position the same way as getView. The list must have been handed over
			// through setList before the ListView asks for counts or items.
			return listAdapter.get(listAdapter.size()-1-position);
		}

		@Override
		public long getItemId(int position) {
			// The ID is the unreversed position, while getItem and getView index from the end.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused. mInflater must
			// already be set by init.
			RelativeLayout  layout = (RelativeLayout) mInflater.inflate(R.layout.listitem_tvlive, null);
			TextView tv_live_time = (TextView) layout.findViewById(R.id.tv_live_time);
			TextView tv_live_name = (TextView) layout.findViewById(R.id.tv_live_name);
			ImageView img_live = (ImageView) layout.findViewById(R.id.img_live);
			int isSelect = Integer.parseInt(listAdapter.get(listAdapter.size()-1-position).get("isSelect").toString());
			if(isSelect == ISSLELECT){
				tv_live_time.setTextColor(getResources().getColor(R.color.tvlive_selectd_color));
				tv_live_name.setTextColor(getResources().getColor(R.color.tvlive_selectd_color));
				// Binding the airing row also rewrites the header title, so the header follows
				// whichever selected row was last drawn.
				tvName.setText(listAdapter.get(listAdapter.size()-1-position).get("tv_live_name").toString());
				img_live.setImageResource(R.drawable.playing);
			}
			if(isSelect == SLELECTNEXT){
				tv_live_time.setTextColor(getResources().getColor(R.color.tvlive_selectd_color));
				tv_live_name.setTextColor(getResources().getColor(R.color.tvlive_selectd_color));
			}
			tv_live_time.setText(listAdapter.get(listAdapter.size()-1-position).get("tv_live_time").toString());
			tv_live_name.setText(listAdapter.get(listAdapter.size()-1-position).get("tv_live_name").toString());
			return layout;
		}
		
	}
    public int dip2px(float dipValue) {
        final float scale =getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 2dp at density 1.5 gives 3.0+0.5, which
        // truncates to 3.
        return (int) (dipValue * scale + 0.5f);
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Records an airing title for setMyAdapter. It writes into the static nlist that init creates,
	 * so init must have run first.
	 */
	public static void addName(String title) {
		Map<String,String> map=new HashMap<String, String>();
		map.put("title",title);
		nlist.add(map);
	}

}
