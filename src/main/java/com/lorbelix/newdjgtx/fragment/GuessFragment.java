/*
 * Drives a match-guessing screen with two date-tabbed pagers and a login/register panel. One pager
 * holds dates still open for guesses (today or later), the other holds past dates, and the header
 * shows the user's record and rank. On start it reads the saved token from the "config"
 * preferences. With a token it fetches server time and checks whether the saved login is under 30
 * days old; without one it loads the cached match dates at once. Worker threads do network and
 * cache work, store results in fields or ResConstant, and post numbered messages to the handler,
 * which updates views and starts the next step.
 */
package com.lorbelix.newdjgtx.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.activity.MyGuessActivity;
import com.lorbelix.newdjgtx.activity.MyOrderActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.adapter.BasePageAdapter;
import com.lorbelix.newdjgtx.bean.MatchDateBean;
import com.lorbelix.newdjgtx.bean.MatchListBean;
import com.lorbelix.newdjgtx.bean.MyGuessBean;
import com.lorbelix.newdjgtx.callbackinterface.CallBack;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.CommonUtil;
import com.lorbelix.newdjgtx.util.DateString;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.MD5ToText;
import com.lorbelix.newdjgtx.util.Network;
import com.lorbelix.newdjgtx.widget.GuessAlertDialog;
import com.lorbelix.newdjgtx.widget.LoginAlertDialog;
import com.lorbelix.newdjgtx.widget.MyGridView;
import com.lorbelix.newdjgtx.widget.PageIndicator;
import com.lorbelix.newdjgtx.widget.ScrollingTabs;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint({ "ShowToast"})
public class GuessFragment extends Fragment implements  Serializable{

	private BasePageAdapter guessPageAdapter;

	private BasePageAdapter guessedPageAdapter;
	
	private ViewPager vped_list;

	private RelativeLayout rl_guess_date;
	
	private RelativeLayout rl_guessed_date;
	public static final String Tag = "GuessFragment";
	
	// Static, so it outlives this instance until onDestroy resets it. While true, the first
	// successful user-info load also loads the match-date cache and runs the update check. It is
	// then cleared, so later loads only refresh the header.
	private static boolean first =true;
	// Static flag that stays true until the guessed tab is first tapped; that tap builds and fills
	// the guessed pager. Later taps only switch the visible tab, and onDestroy sets it back to
	// true.
	public static boolean isfirst =true;
	private TextView tvDate = null;
	// 星期几
	private TextView tvWeek = null;
	// 立刻竞猜页面
	private RelativeLayout playnow = null;
	// 选择日期页面
	private RelativeLayout selectDate = null;
	// 加载页面
	private LinearLayout ll_jiazai = null;
	// 判断是否在立刻竞猜页面
	private boolean isLook = true;
	// 中间层
	private Presenter presenter = null;
	// Task tags that choose which pager MyTask clears and fills. The no-argument MyTask
	// constructor leaves tag at 0, which is GUESSING_LIST.
	private static final int GUESSING_LIST = 0;
	private static final int GUESSED_LIST = 1;
	private int id = 0;
	private String[] mTitles;
	private int matchDateNum;
	private String url;
	private String url1;
	private String url2;
	private String userurl;
	private CacheDBUtil cacheDB;
	private JSONObject jsonObject;
	private JsonParser jsonParser;
	// Seconds value saved under "time" at the last login or registration. Handler case 12 treats
	// the login as expired 30 days after it.
	private int timeout;
	public float textSize;
	private int screenWidth;
	private ProgressDialog logindialog;
	public GuessAlertDialog dialog;
	private LoginAlertDialog commondialog;
	private int num;
	private String sign;
	private String signMd5;
	// Login token from preferences, where an empty string means logged out. It is the key into
	// ResConstant.myguess and into the user cache.
	protected String token;
	protected String tokenkey;
	protected String time;
	private SharedPreferences sp;
	private List<MatchDateBean> mlist;
	private List<MatchListBean> mllist;
	public static List<Map<String, String>> nlist= null;
	private static ArrayList<Map<String, String>> dlist;
	// Public static so the static addGuessingItem and addGuessedItem helpers can fill them. init()
	// replaces both with new empty lists, and initcache splits the cached dates between them.
	public static List<Map<String, String>> guessinglist;
	public static List<Map<String, String>> overlist = null;
	private static String day1;
	private static String day2;
	private static String month1;
	private static String month2;
	private String date;
	private LinearLayout lldatelist;
	private ViewGroup mView;
	private ViewPager mViewPager;
	private ViewPager mViewPager1;
	private RelativeLayout rl_guessing;
	private RelativeLayout rl_guessed;
	private PopupWindow mPop;
	private View layout;
	private	TextView tv_game_guessing;
	private	TextView tv_game_guessed;
	private	TextView tv_rank;
	private List<Map<String, String>> tlist;
	GTVApplication app;
	private PageIndicator mIndicator;
	private PageIndicator mIndicator1;
	private BasePageAdapter mBasePageAdapter;
	public BasePageAdapter mBasePageAdapter1;
	private Button bt_login;
	private Button bt_loginout;
	private Button bt_myguess;
	private RelativeLayout user;
	private RelativeLayout rl_login;
	protected String error;
	private TextView tv_username;
	private Button bt_regist;
	private	TextView tv_record;
	protected List<MyGuessBean> mglist;
	private List<String> paramlist;
	private ImageView iv_user;
	private ImageView iv_rank;
	private ImageView iv_time;
	public static CallBack callBack;
	public ListView lv_guess;
	private static TextView tvName;
	private int itemNum;
	public String[] shareImg;
	public String[] shareStr;
	public MyGridView gridView;
	public int[] eachItemPicNum;
	public int itemPosttion;
	public int index;
	public boolean[] positionValue;
	private static final int SLELECTNEXT = 2;
	public List<Map<String, String>> idlList;
	private ImageView iv_last;
	private ImageView iv_next;
	private ImageView ived_last;
	private ImageView ived_next;
	private ScrollingTabs sted_date;
	static ListView list_tvlive = null;
	// Creates the popup once from layout at full width and wrap-content height, then closes it if
	// it is open. A caller therefore gets a popup that exists but is hidden. Outside touch and
	// focus are enabled so taps outside reach it and its own views can be clicked.
	private void initPopWindow() {
		if (mPop == null) {
			mPop = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, false);
			// 允许外面触摸
			mPop.setOutsideTouchable(true);
			mPop.setTouchable(true);
			// 可获得焦点，才能点击
			mPop.setFocusable(true);
			mPop.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_cycle));
		}
		if (mPop.isShowing()) {
			mPop.dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When this instance gets a new view, the old view tree is emptied before a freshly
		// inflated layout replaces it. attachToRoot is false because the fragment manager adds the
		// returned view to the container.
		if (mView != null) {
			mView.removeAllViewsInLayout();
		}

		mView = (ViewGroup) inflater.inflate(R.layout.fragment_guess, container, false);
		
		return mView;
	}

	

	// Builds the tab titles and per-date match lists for one pager off the main thread, then hands
	// them to that pager's adapter. The input is a list of maps with "date" and "week" keys, such
	// as guessinglist or overlist. The result map holds three parallel lists under "tabs", "dates"
	// and "list", one entry per input date in input order.
	public class MyTask extends AsyncTask<List<Map<String, String>>, String, Map<String, Object>> {

		private List<Map<String, String>> list;
		private int tag;
		private boolean mUseCache;

		/**
		 * Leaves tag at its default 0, so a task built this way always targets the guessing pager.
		 */
		public MyTask() {
			mUseCache = true;
		}

		public MyTask(int tag) {
			this.tag = tag;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the work. It shows the loading view, hides both
			// pagers and empties the pager being rebuilt, so old pages are not shown while
			// loading.
			ll_jiazai.setVisibility(View.VISIBLE);
			mViewPager.setVisibility(View.GONE);
			mViewPager1.setVisibility(View.GONE);
			switch (tag) {
			case GUESSING_LIST:
				mBasePageAdapter.Clear();
				mViewPager.removeAllViews();
				break;
			case GUESSED_LIST:
				
				mBasePageAdapter1.Clear();
				mViewPager1.removeAllViews();
				break;
			

			default:
				break;
			}
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(List<Map<String, String>>... params) {
			
			if (list != null)
			list.clear();
			list = params[0];
			
			Map<String, Object> map = new HashMap<String, Object>();
			List<String> tabs = new ArrayList<String>();
			List<String> dates = new ArrayList<String>();
			List<List<MatchListBean>> matchLists = new ArrayList<List<MatchListBean>>();

			// Each date costs a synchronous cache read and possibly a network fetch in
			// loadMatchList, which is why this loop runs in the background. The tab title drops
			// the first five characters of the date, so a yyyy-MM-dd value shows as MM-dd. The
			// weekday name from DateString follows in parentheses.
			for (int i = 0; i < list.size(); i++) {
				
				date = list.get(i).get("date");
				String tab = list.get(i).get("date").substring(5) + "("
						+ new DateString().getWeekName(list.get(i).get("week"))
						+ ")";
				// mllist can be null when neither the cache nor the update step produced a list;
				// that null is stored as the entry for this date.
				mllist = loadMatchList(date);
				dates.add(date);
				tabs.add(tab);
				matchLists.add(mllist);

			}
			map.put("tabs", tabs);
			map.put("list", matchLists);
			map.put("dates", dates);

			return map;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);
			// Lists that come after the fragment left its screen have nothing to show.
			if (getActivity() == null)
				return;
			ll_jiazai.setVisibility(View.GONE);
			switch (tag) {
			// The guessing pager opens on its first page. showguess() runs in both branches, so
			// the guessing tab always ends up visible.
			case GUESSING_LIST:
				if (!result.isEmpty()) {
					mViewPager.setVisibility(View.VISIBLE);
					mViewPager1.setVisibility(View.GONE);
					List<String> list = (List<String>) result.get("tabs");

					mBasePageAdapter.Clear();
					mBasePageAdapter.addFragment(
							list,
							(List<List<MatchListBean>>) result.get("list"),
							(List<String>) result.get("dates"));
					mBasePageAdapter.notifyDataSetChanged();
					mViewPager.setCurrentItem(0);
					mIndicator.notifyDataSetChanged();
				} else {
					mBasePageAdapter.addNullFragment();
				}
				showguess();
				break;
			case GUESSED_LIST:
				if (!result.isEmpty()) {
					mViewPager.setVisibility(View.GONE);
					mViewPager1.setVisibility(View.VISIBLE);
					List<String> list1 = (List<String>) result.get("tabs");
					mBasePageAdapter1.Clear();
					mBasePageAdapter1.addFragment(
							list1,
							(List<List<MatchListBean>>) result.get("list"),
							(List<String>) result.get("dates"));
					mBasePageAdapter1.notifyDataSetChanged();
					// The guessed pager opens on its last page, the final date in overlist's
					// order. showguessed() is only called when the result has content.
					mViewPager1.setCurrentItem(list1.size()-1);
					mIndicator1.notifyDataSetChanged();
					showguessed();
				} else {
					mBasePageAdapter1.addNullFragment();
				}
				break;
			

			default:
				break;
			}

			
		}

	}

	/**
	 * 页面各按钮的点击监听
	 */
	private class myOnClickListener implements OnClickListener {

		private Intent intent;
		private int currentItem;
		private int x;

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// Opens the login dialog; its register button swaps in a second dialog in register
			// mode. Any dialog already held in commondialog is dismissed first, so only one is
			// open at a time.
			case R.id.bt_login:
				
				if(commondialog!=null){
					commondialog.dismiss();
				}
				commondialog = new LoginAlertDialog(getActivity()) {

					@Override
					public void onClickRegist(Dialog dialog) {
						commondialog.cancel();
						commondialog = new LoginAlertDialog(getActivity()) {

							@Override
							public void onClickRegist(Dialog dialog) {
								// 注册
								if(isInputValid()){
									// Registration needs the password and confirmation to match
									// before the progress dialog and server-time request start.
									// The request itself is sent later, by handler case 8.
									if(!ResConstant.User.PASSWORD.equals(ResConstant.User.CONFIRM)){
										Toast.makeText(getActivity(), "确认密码必须一致", Toast.LENGTH_SHORT).show();
									}else{
										showregistdialog();
										getRegistTime();
									}
										
								}
							}

							@Override
							public void onClickLogin(Dialog dialog) {
							}
						};
						commondialog.regist();
						commondialog.show();
					}

					@Override
					public void onClickLogin(Dialog dialog) {
						// 登陆
					if(isInputValid()){
							showlogindialog();
							getLoginTime();
						}
						
					}
				};
				commondialog.login();
				commondialog.show();
				break;
			// Logs out locally with no server call. It clears the stored and in-memory token and
			// redraws both pagers so pages that depend on login state update. It then swaps the
			// user panel for the login panel.
			case R.id.bt_loginout:
				Editor edit = sp.edit();
				edit.putString("token", "");
				edit.commit();
				token = "";
				if(mBasePageAdapter!=null){
					mBasePageAdapter.notifyDataSetChanged();
				}
				if(mBasePageAdapter1!=null){
					mBasePageAdapter1.notifyDataSetChanged();
				}
				user.setVisibility(View.GONE);
				rl_login.setVisibility(View.VISIBLE);
				break;
			case R.id.bt_myguess:
				intent = new Intent(getActivity(), MyGuessActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_forward_in, R.anim.push_forward_out);
				break;
			case R.id.rl_guessing:
				showguess();
				break;
			// The first tap builds the guessed pager and loads past dates through MyTask. isfirst
			// is cleared either way, so later taps only switch tabs.
			case R.id.rl_guessed:
				Log.e("GuessFragment", "isfirst = "+isfirst);
				if(isfirst){
				
				mBasePageAdapter1 = new BasePageAdapter(getActivity());
				mBasePageAdapter1.Clear();

				// 已猜过
				mViewPager1.setOffscreenPageLimit(0);
				mViewPager1.setAdapter(mBasePageAdapter1);
				mViewPager1.setCurrentItem(0);

				mIndicator1.setViewPager(mViewPager1);
				mIndicator1.setOnPageChangeListener(new MyPageChangeListener());
				new MyTask(GUESSED_LIST).execute(overlist);
				}else{
					showguessed();
				}
				isfirst = false;
				break;
			case R.id.tv_rank:
				intent = new Intent(getActivity(), MyOrderActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_forward_in, R.anim.push_forward_out);
				break;
			// Arrow buttons jump three pages at a time through the indicator, clamped to the first
			// and last page. With 10 pages at page 8, next goes to min(11, 9) = 9; at page 1,
			// previous goes to max(-2, 0) = 0. Nothing happens when the pager is already at that
			// end.
			case R.id.iv_last:
				if (mViewPager.getCurrentItem() > 0) {
					mIndicator.setCurrentItem(mViewPager.getCurrentItem() - 3 >= 0 ? mViewPager.getCurrentItem() - 3 : 0);
				}
				break;
			case R.id.iv_next:
				if (mViewPager.getCurrentItem() < mViewPager.getAdapter().getCount() - 1) {
					mIndicator.setCurrentItem(mViewPager.getCurrentItem() + 3 > (mViewPager.getAdapter().getCount() - 1) ? (mViewPager.getAdapter().getCount() - 1) : (mViewPager.getCurrentItem() + 3));
				}
				break;
			// Same three-page jump with clamping, applied to the guessed pager and its indicator.
			case R.id.ived_last:
				if (mViewPager1.getCurrentItem() > 0) {
					mIndicator1.setCurrentItem(mViewPager1.getCurrentItem() - 3 >= 0 ? mViewPager1.getCurrentItem() - 3 : 0);
				}
				break;
			case R.id.ived_next:
				if (mViewPager1.getCurrentItem() < mViewPager1.getAdapter().getCount() - 1) {
					mIndicator1.setCurrentItem(mViewPager1.getCurrentItem() + 3 > (mViewPager1.getAdapter().getCount() - 1) ? (mViewPager1.getAdapter().getCount() - 1) : (mViewPager1.getCurrentItem() + 3));
				}
				break;

			}
		}

	}
	
	// Sends the registration request; handler case 8 calls it only after ResConstant.User.TIME
	// holds the fetched time. The signed string joins account, aid, ip, password, confirmation,
	// sid, time and key with "|" in that order, then MD5-hashes it. The signature uses the raw
	// account, while the request carries it URL-encoded.
	protected void regist() {
		ResConstant.User.IP = CommonUtil.getLocalIpAddress();
		paramlist = GTVApplication.addParams(getActivity());
		 sign = ResConstant.User.ACCOUNT + "|"
					+ ResConstant.User.AID + "|" + ResConstant.User.IP
					+ "|" + ResConstant.User.PASSWORD + "|"
					+ ResConstant.User.CONFIRM + "|" + ResConstant.User.SID+ "|"
					+ ResConstant.User.TIME+"|"+ResConstant.User.KEY;
					signMd5 = MD5ToText.MD5Encode(sign);
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("sid", ResConstant.User.SID));
			params.add(new BasicNameValuePair("aid", ResConstant.User.AID));
			try {
				params.add(new BasicNameValuePair("account", URLEncoder.encode(ResConstant.User.ACCOUNT,"UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.add(new BasicNameValuePair("password", ResConstant.User.PASSWORD));
			params.add(new BasicNameValuePair("repwd", ResConstant.User.CONFIRM));
			params.add(new BasicNameValuePair("time", ResConstant.User.TIME+""));
			params.add(new BasicNameValuePair("ip", ResConstant.User.IP));
			params.add(new BasicNameValuePair("sign", signMd5));
			// paramlist is read by position, so GTVApplication.addParams must return at least five
			// device fields in this order.
			params.add(new BasicNameValuePair("facility_type", paramlist.get(0)));
			params.add(new BasicNameValuePair("system_version", paramlist.get(1)));
			params.add(new BasicNameValuePair("facility_id", paramlist.get(2)));
			params.add(new BasicNameValuePair("facility_size", paramlist.get(3)));
			params.add(new BasicNameValuePair("facility_location", paramlist.get(4)));
			// The POST runs on a worker thread and reports only through handler messages. A "T"
			// reply saves token, tokenkey and time, then sends 0. "F" sends 3 with the server's
			// msg. Any exception sends 9, including a time value that Integer.parseInt rejects.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						jsonObject = Network.getResponseForPost(
								ResConstant.RegisterURL, params, getActivity());
						String result = jsonObject.getString("result");
						if ("F".equals(result)) {
							error = jsonObject.getString("msg");
							handler.sendEmptyMessage(3);
						} else if ("T".equals(result)) {
							token = jsonObject.getString("token");
							tokenkey = jsonObject.getString("tokenkey");
							time = jsonObject.getString("time");
							Editor edit = sp.edit();
							edit.putString("token", token);
							edit.putString("tokenkey", tokenkey);
							edit.putInt("time", Integer.parseInt(time));
							
							edit.commit();
							handler.sendEmptyMessage(0);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(9);
						e.printStackTrace();
					}

				}
			}).start();
	}
	
	/**
	 * 登录
	 */
	protected void login() {
		// 设置IP
		ResConstant.User.IP = CommonUtil.getLocalIpAddress();
		// sign生成
		paramlist = GTVApplication.addParams(getActivity());
		// The signed string is account|aid|ip|password|sid|time|key, MD5-hashed. Unlike
		// registration it has no confirmation field, and time must already hold the value set by
		// getLoginTime.
		sign = ResConstant.User.ACCOUNT + "|" + ResConstant.User.AID + "|"
				+ ResConstant.User.IP + "|" + ResConstant.User.PASSWORD + "|"
				+ ResConstant.User.SID + "|" + ResConstant.User.TIME+"|"+ResConstant.User.KEY;
		signMd5 = MD5ToText.MD5Encode(sign);
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sid", ResConstant.User.SID));
		params.add(new BasicNameValuePair("aid", ResConstant.User.AID));
		try {
			params.add(new BasicNameValuePair("account", URLEncoder
					.encode(ResConstant.User.ACCOUNT, "utf-8")));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		params.add(new BasicNameValuePair("password", ResConstant.User.PASSWORD));
		params.add(new BasicNameValuePair("time", ResConstant.User.TIME+""));
		params.add(new BasicNameValuePair("ip", ResConstant.User.IP));
		params.add(new BasicNameValuePair("sign", signMd5));
		params.add(new BasicNameValuePair("facility_type", paramlist.get(0)));
		params.add(new BasicNameValuePair("system_version", paramlist.get(1)));
		params.add(new BasicNameValuePair("facility_id", paramlist.get(2)));
		params.add(new BasicNameValuePair("facility_size", paramlist.get(3)));
		params.add(new BasicNameValuePair("facility_location", paramlist.get(4)));
		// Worker-thread POST to the login URL. A "T" reply saves token, tokenkey and time to
		// preferences before sending 5. "F" sends 3 with the server message, and any exception
		// sends 10.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					jsonObject = Network.getResponseForPost(ResConstant.LoginURL,
							params, getActivity());
					String result = jsonObject.getString("result");
					if ("F".equals(result)) {
						error = jsonObject.getString("msg");
						handler.sendEmptyMessage(3);
					} else if ("T".equals(result)) {
						token = jsonObject.getString("token");
						tokenkey = jsonObject.getString("tokenkey");
						time = jsonObject.getString("time");
						Editor edit = sp.edit();
						edit.putString("token", token);
						edit.putString("tokenkey", tokenkey);
						edit.putInt("time", Integer.parseInt(time));
						edit.commit();
						handler.sendEmptyMessage(5);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(10);
					e.printStackTrace();
				}
			}
		}).start();

	
	}
	
	// Bound to the looper of the thread that builds the fragment, so messages from worker threads
	// run there and can change views. Codes: 0 and 5 mean registration and login success; 1
	// rebuilds the guessing pager; 2 reports network failure; 3 shows a server error. 6 and 11
	// refresh the user header; 7 and 8 send login and registration once time is known; 9 and 10
	// are request failures; 12 checks the saved login's age.
	private Handler handler = new Handler() {
		private Toast toast;

		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the fragment left its screen has nothing to show.
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 0:
				toast = Toast.makeText(getActivity(), "注册成功", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				initLoginCache();
				loadUserInfo();
				break;
			case 1:
				setMyAdapter();
				break;
			case 2:
				if(logindialog!= null)
					logindialog.cancel();
				showNotNet();
				break;
			case 3:
				logindialog.dismiss();
				toast = Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			case 4:
				commondialog.dismiss();
				break;
			case 5:
				toast = Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				initLoginCache();
				loadUserInfo();
				break;
			case 6:
				setLogininfo();
				if(first){
					initcache();
					initValidata();
				}
				first = false;
				if(mBasePageAdapter!=null){
					mBasePageAdapter.notifyDataSetChanged();
				}
				if(mBasePageAdapter1!=null)
					mBasePageAdapter1.notifyDataSetChanged();
				break;
			case 7:
				login();
				break;
			case 8:
				regist();
				break;
				case 9:
					logindialog.dismiss();
					toast = Toast.makeText(getActivity(), "注册失败", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				case 10:
					logindialog.dismiss();
					toast = Toast.makeText(getActivity(), "登录失败", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
					case 11:
						setLogininfo();
						break;
						case 12:
							// The login stays valid while saved time plus 30 days (2,592,000
							// seconds) exceeds the current time. With saved 1,000,000 and now
							// 3,000,000, the sum 3,592,000 is larger, so the cached user is
							// loaded. With now 4,000,000 the token is cleared, the user is asked
							// to log in again, and match data loads as for a logged-out start.
							if(timeout+30*24*60*60>ResConstant.User.TIME){
								initLoginCache();
								loadUserInfo();
							}else{
								Editor edit = sp.edit();
								edit.putString("token", "");
								edit.commit();
								token = "";
								toast = Toast.makeText(getActivity(), "登录过期，请重新登录", Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								initcache();
								initValidata();
							}
							break;
			default:
				break;
			}
		}

	};

	// Fetches the user summary on a worker thread when the update check reports a change or
	// ResConstant.myguess has no entry for this token. A non-empty result sends 6 to fill the
	// header. Exceptions are printed and leave the screen unchanged.
	protected void loadUserInfo() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					ResConstant.isUpdate = 

							presenter.isUpdate(getActivity(),
									cacheDB, ResConstant.updateguessinterface,

									token);
					
					if (ResConstant.isUpdate || !ResConstant.myguess.containsKey(token)) {
						mglist =  (List<MyGuessBean>) presenter
								.SelectAction(getActivity(), 1,
										token,
										"user_init");
						if(mglist.size()>0){
							handler.sendEmptyMessage(6);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	// Like loadUserInfo, but it runs only when the update check reports a change. It sends 11,
	// which refreshes the header without reloading match data.
	protected void refreshUserInfo() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					ResConstant.isUpdate = 

							presenter.isUpdate(getActivity(),
									cacheDB, ResConstant.updateguessinterface,
									
									token);
					if (ResConstant.isUpdate) {
						
						mglist =  (List<MyGuessBean>) presenter
								.SelectAction(getActivity(), 1,
										token,
										"user_init");
						if(mglist.size()>0){
							handler.sendEmptyMessage(11);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	@Override
	public void onResume() {
		// Refreshes the header each time the screen returns to the front while logged in.
		if(!"".equals(token)){
		refreshUserInfo();
		}
		super.onResume();
	}

	// Shows the logged-in header from the ResConstant.myguess entry for the current token, so that
	// entry must exist when this runs. Any progress or login dialog is closed first. A rank above
	// 0 shows as a place number; 0 or below shows a fixed label instead.
	protected void setLogininfo() {
		
		if(logindialog!=null)
			logindialog.cancel();
		if(commondialog!=null)
			commondialog.cancel();
		user.setVisibility(View.VISIBLE);
		rl_login.setVisibility(View.GONE);
					GTVApplication.mImageLoader.displayImage(ResConstant.myguess.get(token).getHeader(), iv_user,GTVApplication.mOptions);
					tv_username.setText(sp.getString("account", ""));
					String win = ResConstant.myguess.get(token).getCorrect();
					String lose = ResConstant.myguess.get(token).getError();
					tv_record.setText(win+" 胜 "+lose+"负");
					int rank = Integer.parseInt(ResConstant.myguess.get(token).getOrder());
					if(rank>0){
						tv_rank.setText("第 "+rank+" 名");
					}else{
						tv_rank.setText("竞猜榜");
					}
					Log.e("GuessFragment","first = "+first);
	}

	// init() must run first because it binds the views in mView and loads token and timeout from
	// preferences. With a token, match data loading waits for the expiry check in handler case 12;
	// without one it starts at once.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		init();
		
		Log.e("GuessFragment", "timeout = " + timeout);
		Log.e("GuessFragment", "System.currentTimeMillis() / 1000 = " + System.currentTimeMillis() / 1000);
		if(!"".equals(token)){
			getServiceTime();
		}else{
			initcache();
			initValidata();
		}
		
		// 初始化监听
		initListener();

		super.onActivityCreated(savedInstanceState);
	}

	// Restores the user summary from the local cache keyed by token. If an entry exists, saving is
	// switched off on this CacheDBUtil and the first parsed bean is stored in ResConstant.myguess
	// under the token from preferences. The header is then shown and, on the first run only, match
	// data is loaded. With no entry, saving is switched on instead.
	private void initLoginCache() {
		
		cacheDB = new CacheDBUtil(getActivity());
		jsonParser = JsonParser.getJsonParserInterface();
		userurl = presenter.setNetWorkUrl(getActivity(), "user_init", token, tokenkey);
		
			num = cacheDB.SelectItemNum(token);
			if (num > 0) {

				cacheDB.setSave(false);

				String content = cacheDB.SelectItemContent(token);

				jsonObject = jsonParser.getJsonObjectForString(content);
				Log.e("GuessFragment", "jsonObject=" + jsonObject);
				if (jsonObject != null) {
					mglist = (List<MyGuessBean>) jsonParser
							.ParseJsonString(JsonParser.MYGUESS, jsonObject);
					if(mglist!=null){
						String token = sp.getString("token", "");
						if(!"".equals(token)){
							ResConstant.myguess.put(token, mglist.get(0));
						}
					setLogininfo();
					if(first){
						initcache();
						initValidata();
					}
					first = false;
					if(mBasePageAdapter!=null){
						mBasePageAdapter.notifyDataSetChanged();
					}
					if(mBasePageAdapter1!=null)
						mBasePageAdapter1.notifyDataSetChanged();
				}
				}

			} else {

				cacheDB.setSave(true);
			}


	}

	// Splits the cached match dates into past and upcoming. A date whose DateString time is before
	// today's goes to overlist; today or later goes to guessinglist. Both lists are cleared first,
	// so repeated calls do not duplicate tabs. A non-empty list sends message 1, which builds the
	// guessing pager from guessinglist.
	private void initcache() {
				
				cacheDB = new CacheDBUtil(getActivity());
				
				jsonParser = JsonParser.getJsonParserInterface();
						url = presenter.setNetWorkUrl(getActivity(), "match_date", null, null);
						matchDateNum = cacheDB.SelectItemNum(url);
						if (matchDateNum > 0) {
							
							String content = cacheDB.SelectItemContent(url);
							
							jsonObject = jsonParser.getJsonObjectForString(content);

							if (jsonObject != null) {
								
								List<MatchDateBean> list = (List<MatchDateBean>) jsonParser
										.ParseJsonString(JsonParser.MATCHDATE, jsonObject);
								
								if (list.size() != 0) {

									guessinglist.clear();
									overlist.clear();
									for (int i = 0; i < list.size(); i++) {
										MatchDateBean bean = list.get(i);
										String date = bean.getDate();
										int time = new DateString().getTime(date);
										if (time <new DateString().getTime(new DateString().getStringDate())) {
											addGuessedItem(bean.getDate(), bean.getWeek());
										} else {
											addGuessingItem(bean.getDate(), bean.getWeek());
										}
									}
									handler.sendEmptyMessage(1);
								}
							}
						}

	}

	protected void showNotNet() {
		if(getActivity()!=null){
		Toast.makeText(getActivity().getApplicationContext(), "网络连接失败",
				Toast.LENGTH_SHORT).show();
		}
	}

	// Reads login state from the private "config" preferences and binds the views. It also
	// replaces the static guessinglist and overlist with new empty lists, which initcache then
	// fills.
	private void init() {
		sp = getActivity().getSharedPreferences("config",
				getActivity().MODE_PRIVATE);
		token = sp.getString("token", "");
		timeout = sp.getInt("time", 0);
		
		ll_jiazai = (LinearLayout) mView.findViewById(R.id.ll_jiazai);
			bt_login = (Button) mView.findViewById(R.id.bt_login);
			bt_loginout = (Button) mView.findViewById(R.id.bt_loginout);
			bt_myguess = (Button) mView.findViewById(R.id.bt_myguess);
			user = (RelativeLayout) mView.findViewById(R.id.user);
			rl_login = (RelativeLayout) mView.findViewById(R.id.rl_login);
			rl_guessing = (RelativeLayout) mView.findViewById(R.id.rl_guessing);
			rl_guessed = (RelativeLayout) mView.findViewById(R.id.rl_guessed);
			tv_game_guessing = (TextView) mView.findViewById(R.id.tv_game_guessing);
			tv_game_guessed = (TextView) mView.findViewById(R.id.tv_game_guessed);
			tv_rank = (TextView) mView.findViewById(R.id.tv_rank);
			iv_user = (ImageView) mView.findViewById(R.id.iv_user);
			tv_username = (TextView) mView.findViewById(R.id.tv_username);
			tv_record = (TextView) mView.findViewById(R.id.tv_record);
		date = new DateString().getStringDate();
		mTitles = new String[] {};
		presenter = Presenter.sharePresenter();
		guessinglist = new ArrayList<Map<String, String>>();
		overlist = new ArrayList<Map<String, String>>();
		idlList = new ArrayList<Map<String, String>>();
				rl_guess_date = (RelativeLayout) mView.findViewById(R.id.rl_guess_date);
				rl_guessed_date = (RelativeLayout) mView.findViewById(R.id.rl_guessed_date);
				mIndicator = (PageIndicator) mView.findViewById(R.id.guessing_indicator);
				mIndicator1 = (PageIndicator) mView.findViewById(R.id.guessed_indicator);		
			mViewPager = (ViewPager) mView.findViewById(R.id.vp_list);
			mViewPager1 = (ViewPager) mView.findViewById(R.id.vped_list);	
		iv_last = (ImageView) mView.findViewById(R.id.iv_last);
		iv_next = (ImageView) mView.findViewById(R.id.iv_next);
		ived_last = (ImageView) mView.findViewById(R.id.ived_last);
		ived_next = (ImageView) mView.findViewById(R.id.ived_next);
		
	}

	// Checks on a worker thread whether the match-date data behind url, as set by initcache, needs
	// an update. If so it fetches "match_date" through the presenter, and a non-empty result sends
	// 1 to rebuild the guessing pager.
	private void initValidata() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
						ResConstant.isUpdate = 
								presenter.isUpdate(getActivity(), cacheDB, ResConstant.updateguessinterface, url);
					if (ResConstant.isUpdate) {
						
						mlist = (List<MatchDateBean>) presenter.SelectAction(
								getActivity(), 1, "", "match_date");
						if(mlist.size()>0){
							handler.sendEmptyMessage(1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("GuessFragment", e.toString());
				}

			}
		};
		thread.start();
	}

	// Each view gets its own listener instance, and all of them route through the switch on view
	// id in myOnClickListener.
	private void initListener() {
		bt_login.setOnClickListener(new myOnClickListener());
		bt_loginout.setOnClickListener(new myOnClickListener());
		bt_myguess.setOnClickListener(new myOnClickListener());
		rl_guessing.setOnClickListener(new myOnClickListener());
		rl_guessed.setOnClickListener(new myOnClickListener());
		tv_rank.setOnClickListener(new myOnClickListener());
		iv_next.setOnClickListener(new myOnClickListener());
		iv_last.setOnClickListener(new myOnClickListener());
		ived_last.setOnClickListener(new myOnClickListener());
		ived_next.setOnClickListener(new myOnClickListener());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// Creates a new adapter for the guessing pager, links the indicator to it and starts MyTask
	// over guessinglist. The guessed date bar and pager stay hidden until that tab is chosen. It
	// is reached through handler message 1, so the task is started from the handler's thread.
	public void setMyAdapter() {

		mBasePageAdapter = new BasePageAdapter(getActivity());

		// 没有参与竞猜
		mViewPager.setOffscreenPageLimit(0);
		mViewPager.setAdapter(mBasePageAdapter);
		mViewPager.setCurrentItem(0);

		mIndicator.setViewPager(mViewPager);
		mIndicator.setOnPageChangeListener(new MyPageChangeListener());
		
		new MyTask(GUESSING_LIST).execute(guessinglist);
		rl_guessed_date.setVisibility(View.GONE);
		mViewPager1.setVisibility(View.GONE);
				

	}

	// Runs on MyTask's background thread. It first reads the cached match list for the date,
	// switching cache saving off when an entry exists and on when none does. It then asks the
	// presenter whether an update is due and, if so, replaces the result with a fetched list. It
	// reuses the fields url, num, jsonObject and cacheDB as scratch. It returns null when there is
	// neither a parsable cache entry nor an update.
	private List<MatchListBean> loadMatchList(String date) {
		mllist = null;
		cacheDB = new CacheDBUtil(getActivity());

		jsonParser = JsonParser.getJsonParserInterface();
		url = presenter.setNetWorkUrl(getActivity(), "match_list", date,
				"date");
		num = cacheDB.SelectItemNum(url);
		if (num > 0) {

			cacheDB.setSave(false);

			String content = cacheDB.SelectItemContent(url);

			jsonObject = jsonParser.getJsonObjectForString(content);
			if (jsonObject != null) {
				mllist = (List<MatchListBean>) jsonParser
						.ParseJsonString(JsonParser.MATCHLIST, jsonObject);
			}

		} else {

			cacheDB.setSave(true);
		}
		try {
			ResConstant.isUpdate = 
					presenter.isUpdate(getActivity(), cacheDB, ResConstant.updateguessinterface, url);
				if (ResConstant.isUpdate) {
					mllist = (List<MatchListBean>) presenter.SelectAction(
							getActivity(), 1, date, "match_list");
				}
		} catch (Exception e) {
			e.printStackTrace();

		}

		return mllist;
	}
	
	// Checks the account and password held in ResConstant.User and stops with a toast at the first
	// failure. The empty check comes first, so the first- and last-character checks never call
	// substring on an empty account. The account must match regAccount, be at least 4 long, and
	// start with a regStart match and end with a regEnd match. The password must be at least 8
	// characters.
	private Boolean isInputValid(){
		if(ResConstant.User.ACCOUNT.length()==0){
			Toast.makeText(getActivity(), "账号不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}else if(!CommonUtil.isAccount(ResConstant.User.ACCOUNT,
				ResConstant.User.regAccount)){
			Toast.makeText(getActivity(), "账号格式不正确", Toast.LENGTH_SHORT).show();
			return false;
		}else if(ResConstant.User.ACCOUNT.length()<4){
			Toast.makeText(getActivity(), "账号长度必须大于4位", Toast.LENGTH_SHORT).show();
			return false;
		}else if(!CommonUtil.isAccount(ResConstant.User.ACCOUNT.substring(0,1),
				ResConstant.User.regStart)){
			Toast.makeText(getActivity(), "账号必须以中文或字母开头", Toast.LENGTH_SHORT).show();
			return false;
		}else if(!CommonUtil.isAccount(ResConstant.User.ACCOUNT.substring(ResConstant.User.ACCOUNT.length()-1),
				ResConstant.User.regEnd)){
			Toast.makeText(getActivity(), "账号必须以中文字母或数字结尾", Toast.LENGTH_SHORT).show();
			return false;
		}else if(ResConstant.User.PASSWORD.length()<8){
			Toast.makeText(getActivity(), "密码长度必须大于8位", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	
	}
	
	// Sets ResConstant.User.TIME from the server's current_time, falling back to device seconds on
	// a null reply or any exception. It then always sends 8, so registration goes ahead with one
	// of the two times.
	private void getRegistTime() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
					try {
						jsonObject = Network.getResponseForGet(ResConstant.TimeURL,getActivity());
						if(jsonObject!=null){
							ResConstant.User.TIME = Integer.parseInt(jsonObject.getString("current_time"));
						}else{
							ResConstant.User.TIME = System.currentTimeMillis() / 1000;
						}
						handler.sendEmptyMessage(8);
					} catch (Exception e) {
						ResConstant.User.TIME = System.currentTimeMillis() / 1000;
						handler.sendEmptyMessage(8);
						e.printStackTrace();
					}
				
			}
		}).start();
	}
	// Same time lookup, but it sends 12 so the handler can decide whether the saved login has
	// expired.
	private void getServiceTime() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
					try {
						jsonObject = Network.getResponseForGet(ResConstant.TimeURL,getActivity());
						if(jsonObject!=null){
							ResConstant.User.TIME = Integer.parseInt(jsonObject.getString("current_time"));
						}else{
							ResConstant.User.TIME = System.currentTimeMillis() / 1000;
						}
						handler.sendEmptyMessage(12);
					} catch (Exception e) {
						ResConstant.User.TIME = System.currentTimeMillis() / 1000;
						handler.sendEmptyMessage(12);
						e.printStackTrace();
					}
				
			}
		}).start();
	}
	
	// Same time lookup, but it sends 7 to send the login request.
	private void getLoginTime() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
					try {
						jsonObject = Network.getResponseForGet(ResConstant.TimeURL, getActivity());
						if(jsonObject!=null){
							ResConstant.User.TIME = Integer.parseInt(jsonObject.getString("current_time"));
						}else{
							ResConstant.User.TIME = System.currentTimeMillis() / 1000;
						}
						handler.sendEmptyMessage(7);
					} catch (Exception e) {
						ResConstant.User.TIME = System.currentTimeMillis() / 1000;
						handler.sendEmptyMessage(7);
						e.printStackTrace();
					}
				
			}
		}).start();
	}
	
	// Replaces logindialog, which the handler's result cases close; tapping outside does not close
	// it.
	private void showlogindialog() {
		logindialog = new ProgressDialog(getActivity());
		logindialog.setMessage("登录中...");
		logindialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		logindialog.setCanceledOnTouchOutside(false);
		logindialog.show();
	}
	// Same spinner as the login one but with the registration message. It also goes into
	// logindialog, so the same handler cases close it.
	private void showregistdialog() {
		logindialog = new ProgressDialog(getActivity());
		logindialog.setMessage("注册中...");
		logindialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		logindialog.setCanceledOnTouchOutside(false);
		logindialog.show();
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public int dip2px(float dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 7 dp at density
		// 1.5 gives 10.5 + 0.5 = 11.0, which is 11 px.
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	// Switches the tab header styles to the guessed tab and shows only the guessed date bar and
	// pager.
	public void showguessed() {
		rl_guessing.setBackgroundResource(R.drawable.guessing_normal);
		tv_game_guessing.setTextColor(getResources().getColor(R.color.video_title_color));	
		rl_guessed.setBackgroundResource(R.drawable.guessed_select);
		tv_game_guessed.setTextColor(getResources().getColor(R.color.video_title_select_color));	
		rl_guess_date.setVisibility(View.GONE);
		mViewPager.setVisibility(View.GONE);
		rl_guessed_date.setVisibility(View.VISIBLE);
		mViewPager1.setVisibility(View.VISIBLE);
	}
	// Reverse of showguessed: highlights the guessing tab and shows only its date bar and pager.
	public void showguess() {
		rl_guessing.setBackgroundResource(R.drawable.guessing_select);	
		 tv_game_guessing.setTextColor(getResources().getColor( R.color.video_title_select_color));	
			rl_guessed.setBackgroundResource(R.drawable.guessed_normal);
			 tv_game_guessed.setTextColor(getResources().getColor( R.color.video_title_color));	
		rl_guess_date.setVisibility(View.VISIBLE);
		mViewPager.setVisibility(View.VISIBLE);
		rl_guessed_date.setVisibility(View.GONE);
		mViewPager1.setVisibility(View.GONE);
	}
	
	@Override
	public void onDestroy() {
		// Resets the static flags, so the next instance reloads match caches on its first user
		// load and rebuilds the guessed pager on the first tap.
		first = true;
		isfirst = true;
		super.onDestroy();
	}

	// Appends a one-key map to the static nlist, which a caller must have assigned before this
	// runs.
	public static void addName(String title) {
		// 创建一个hashmap用来保存每个数据项
		Map<String, String> map = new HashMap<String, String>();
		map.put("title", title);

		// 把每个数据项添加到集合里边去
		nlist.add(map);
	}

	// Appends a date/week map to the static dlist, which must already exist when this is called.
	public static void addItem(String date, String week) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("date", date);
		map.put("week", week);
		dlist.add(map);
	}

	// Called by initcache for each upcoming date. The "date" and "week" keys are the ones MyTask
	// reads to build tab titles.
	public static void addGuessingItem(String date, String week) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("date", date);
		map.put("week", week);
		guessinglist.add(map);
	}
	public static void addGuessedItem(String date, String week) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("date", date);
		map.put("week", week);
		overlist.add(map);
	}
	// Registered on both indicators; every callback is empty, so page changes trigger no extra
	// work here.
	class MyPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
		}
	}
	
	


}
