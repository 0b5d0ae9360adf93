/*
 * Acts as one shared controller that Android screens call either to open the next screen or to
 * load data from a JSON web interface. isUpdate compares the server's version number with the one
 * stored in a CacheDBUtil, and sets whether the next save is an insert or an update. It hands that
 * cache to SelectAction through a ThreadLocal when both run on one thread. SelectAction then calls
 * SwitchView or LoadData. LoadData picks a request by the tag string or the calling screen's
 * class, builds the URL with setNetWorkUrl and addParams, parses the JSON, saves the raw text to
 * the cache and pushes items into static lists of fragments and activities.
 */
package com.lorbelix.newdjgtx.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.activity.AlbumActivity;
import com.lorbelix.newdjgtx.activity.AllGameActivity;
import com.lorbelix.newdjgtx.activity.FunctionActivity;
import com.lorbelix.newdjgtx.activity.MainActivity;
import com.lorbelix.newdjgtx.activity.PictureListActivity;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.activity.SearchActivity;
import com.lorbelix.newdjgtx.activity.SplashActivity;
import com.lorbelix.newdjgtx.activity.VideoViewActivity;
import com.lorbelix.newdjgtx.activity.WelcomeActivity;
import com.lorbelix.newdjgtx.bean.GamingBean;
import com.lorbelix.newdjgtx.bean.IconsBean;
import com.lorbelix.newdjgtx.bean.MatchDateBean;
import com.lorbelix.newdjgtx.bean.MyGuessBean;
import com.lorbelix.newdjgtx.bean.MyGuessInfoBean;
import com.lorbelix.newdjgtx.bean.PhotoDetailBean;
import com.lorbelix.newdjgtx.bean.PushGameBean;
import com.lorbelix.newdjgtx.bean.TVBean;
import com.lorbelix.newdjgtx.bean.TVLiveBean;
import com.lorbelix.newdjgtx.bean.VersionBean;
import com.lorbelix.newdjgtx.bean.VideoInfoBean;
import com.lorbelix.newdjgtx.bean.VideoListBean;
import com.lorbelix.newdjgtx.bean.VideoModuleBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.fragment.GameFragment;
import com.lorbelix.newdjgtx.fragment.GuessFragment;
import com.lorbelix.newdjgtx.fragment.LiveFragment;
import com.lorbelix.newdjgtx.service.GPSInfoService;
import com.lorbelix.newdjgtx.util.DateString;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Log;
import com.lorbelix.newdjgtx.util.MD5ToText;
import com.lorbelix.newdjgtx.util.Network;

import java.util.List;

import org.json.JSONObject;

/**
 * Use Presenter class to communicate between View and Activity here , when View need to skip to another View , Presenter will
 * skip to the other activity or change the currently activity from the other activity
 */
public class Presenter 
{
	private String TAG = "Presenter";
	private static Presenter mPresenter = null;
	private Intent activityIntent = null;
	/**
	 * Page type of the latest request; both LoadData and the four-argument setNetWorkUrl overwrite
	 * it.
	 */
	private String papgType = null;
	private JsonParser jsonParser = null;
	private String id = null;
	private int year = 0;
	private int month;
	private int day ;
	/**
	 * Page number written into the paged URLs (tag_search, id_type and keyword types); it starts
	 * at 1 and changes only through setPage.
	 */
	private int page = 1;
	/**
	 * Context of the latest SelectAction call, read by LoadData, SwitchView and the handler's
	 * toast.
	 */
	private Context context = null;
	private boolean isSearch = false;
	/**
	 * Cache used by the current LoadData; returnList closes it and sets it back to null.
	 */
	private CacheDBUtil cacheDB = null;
	/** The cache handed to isUpdate on this thread, for the SelectAction that follows it */
	private ThreadLocal<CacheDBUtil> threadDB = new ThreadLocal<CacheDBUtil>();
	private String uid;
	private String account;
	private String result;
	private String id1 ;
	private String needType;
	private String sign;
	private String _sign;
	private String tag;
	private String ItemContent;
	private String ItemSingleMonry;
	private String ItemImg;
	private String ItemComposeMoney;
	private String ItemName;
	private String token;
	private String tokenkey;
	/**
	 * Modules parsed by the latest "home" load, kept public after the call returns.
	 */
	public List<VideoModuleBean> mlist;
	/**
	 * Filled by addParams on every URL build; the user_init branch reads tokenkey and token from
	 * it, so a URL must have been built on this instance first.
	 */
	SharedPreferences preferences;
	private String[] arry;
	private int num;
	private String[] pictureTextImg = null;
	private String[][] pictureImg = null;
	public static String Title;
	/**
	 * Right-hand item of the row being built in the album branch; it persists between rows and
	 * calls.
	 */
	private VideoListBean bean2;
	
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}

	
	public String[] getPictureTextImg() {
		return pictureTextImg;
	}
	public void setPictureTextImg(String[] pictureTextImg) {
		this.pictureTextImg = pictureTextImg;
	}
	public String[][] getPictureImg() {
		return pictureImg;
	}
	public void setPictureImg(String[][] pictureImg) {
		this.pictureImg = pictureImg;
	}
	/**
	 * The facility values below are the last values read by addParams and serve as defaults when a
	 * preference key is missing.
	 */
	private String facility_type ;
	private String system_version;
	private String facility_id ;
	private String facility_size;
	private String facility_location ;

	/**
	 * One shared instance holds all request state. SelectAction is synchronized, and each thread
	 * gets the cache it passed to isUpdate, so overlapping loads do not see each other's values.
	 */
	public static Presenter sharePresenter() 
	{
		// new Presenter() also creates the Handler field, so the first call fixes the thread whose
		// Looper shows the handler's toasts.
		if(mPresenter == null)
		{
			mPresenter = new Presenter();
		}
		return mPresenter;
	}
	
	/** Judge the network data is coming or not */
	public boolean isUpdate(Context _context , CacheDBUtil cacheDB , String url_Version , String url_Content)
	{
		// Returns true only when the server gives a non-zero version that differs from the stored
		// one; a zero from the server or equal versions leave the cache's save flag as it was.
		boolean isUpdate = false;
		int networkVersion = Network.getVersion(url_Version, _context);
		// Stored before the database work so that a SelectAction later on this thread uses this
		// cache and the save flag set below.
		threadDB.set(cacheDB);
		cacheDB.open();
		int SQLiteVersion = cacheDB.SelectVersion(url_Content);
		Log.e(TAG, "网页中的Version：" + networkVersion);
		
		// Example: server 5 and nothing stored (0) adds version 5 and marks the next save as an
		// insert; server 5 and stored 3 updates the row and marks it as an update.
		if(networkVersion != 0)
		{
			Log.e(TAG, "数据库里的DBVersion是：" + SQLiteVersion);
			if(networkVersion != SQLiteVersion)//数据库里的版本与网页的版本不一致
			{
				if(SQLiteVersion == 0)//库里没有版本号
				{
					cacheDB.addVersion(networkVersion, url_Content);//添加版本号
					cacheDB.setSave(true);//数据库为空，设置为存
					isUpdate = true;
				}
				else 
				{
					cacheDB.updateVersion(networkVersion, SQLiteVersion , url_Content);//更新数据库版本号
					cacheDB.setSave(false);
					isUpdate = true;
				}
			}
		}
		return isUpdate;
		
	}
	
	/**
	 * Only stores the five values in fields; no request is made.
	 */
	public void setItemContent(String ItemName , String singleContent , String singleMonry
			,String item_img , String composeMoney )
	{
			this.ItemContent = singleContent;
			this.ItemSingleMonry = singleMonry;
			this.ItemImg = item_img;
			this.ItemComposeMoney = composeMoney;
			this.ItemName = ItemName;
	}
	
	/**
	 * Action 0 switches screens and returns null; action 1 returns LoadData's list; any other
	 * action returns null.
	 */
	public synchronized List<?> SelectAction(Context context , int action, String skipId , String user_init) {
		this.context = context;
		// Without a preceding isUpdate on this thread, a new cache is opened here, and its save
		// flag is whatever CacheDBUtil starts with.
		cacheDB = threadDB.get() != null ? threadDB.get() : new CacheDBUtil(context);
		cacheDB.open();
		// Cleared so a later call on this thread does not reuse a cache that returnList has
		// already closed.
		threadDB.remove();
		List<?> object = null;
		jsonParser = JsonParser.getJsonParserInterface();
		this.id = skipId;
		this.tag = user_init;
		switch (action) 
		{
		case 0:
			SkipView(skipId);
			break;
			
		case 1:
			object = LoadData();
			break;

		default:
			break;
		}
		return object;
	}
	
	/**
	 * Same dispatch as the four-argument form, but it sets up no cache, so LoadData's caching
	 * steps use the cacheDB field as it currently stands.
	 */
	public List<?> SelectAction(Context context , int action, String Event_id , String user_init , String ename) {
		this.context = context;
		List<?> object = null;
		jsonParser = JsonParser.getJsonParserInterface();
		this.id = Event_id;
		this.tag = user_init;
		switch (action) 
		{
		case 0:
			SkipView(Event_id);
			break;
			
		case 1:
			object = LoadData();
			break;

		default:
			break;
		}
		return object;
	}
	/**
	 * Stores the user, account and result values and always runs LoadData, discarding its list;
	 * like the five-argument form it sets up no cache.
	 */
	public void SelectAction(Context context , int action, String Event_id , String user_id , String account , String result , String tag) {
		this.context = context;
		jsonParser = JsonParser.getJsonParserInterface();
		this.id = Event_id;
		this.uid = user_id;
		this.account = account;
		this.result = result;
		this.tag = tag;
		LoadData();
	}
	public void setDate(int year , int month , int day)
	{
		this.year = year ;
		this.month = month ;
		this.day = day ;
	}
	
	public String[] getArry() {
		return arry;
	}

	public void setArry(String[] arry) {
		this.arry = arry;
	}
	
	/**
	 * Checks the tag branches in order, then the context class branches; a branch whose request
	 * returns null falls through to the later checks and may end in the final null. Most branches
	 * fetch from the network, but the album, search and video screens read through
	 * cacheDB.getJsonObject.
	 */
	private List<?> LoadData()
	{
		String url = null;
		List<?> list = null;
		// Home makes two requests: the column modules, then the focus pictures.
		if("home".equals(tag))
		{
			papgType = "video_module";
			url = setNetWorkUrl(context, papgType, id, null);
			Log.e("----->", "url=" + url.toString());
			JSONObject jsonlist = Network.getResponseForGet(url, context);
			if (jsonlist != null) {
				mlist = (List<VideoModuleBean>) jsonParser.ParseJsonString(
						JsonParser.MODULE, jsonlist);

				if (mlist != null) {
					saveAndupdate(url, jsonlist.toString());
					for (int i = 0; i < mlist.size(); i++) {
						VideoModuleBean videobean = mlist.get(i);
						// ResConstant.listColumn is keyed by module id, so a repeated id keeps the
						// later module.
						ResConstant.listColumn.put(videobean.getId(), mlist.get(i));
						Log.e("listColumn", ResConstant.listColumn.size() + "");
					}
				}
			}
				
				// Fetched whether or not the module request succeeded.
				papgType = "focus_pic";
				url = setNetWorkUrl(context, papgType, null, null);
				Log.e("----->", "url=" + url.toString());
				JSONObject jsonList = Network.getResponseForGet(url, context);
				Log.e("jsonList", String.valueOf(jsonList));
				if (jsonList != null) {
					list = jsonParser.ParseJsonString(
							JsonParser.RECOMMEND, jsonList);
					if (list != null) {
						saveAndupdate(url, jsonList.toString());
					}
				}
			 // Returns the focus picture list, never the module list.
			 return returnList(list);
		}
	
		if("live".equals(tag))
		{
			papgType = "live_list";
			// With needType "date" the URL becomes interfaceAddress + "live_list&date=" + id + the
			// device parameters.
			url = setNetWorkUrl(context, papgType, id, "date");
			Log.e("url", url);
			JSONObject jsonList = Network.getResponseForGet(url, context);
			Log.e("jj", String.valueOf(jsonList));
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(
						JsonParser.TV, jsonList);
				// An empty schedule posts message 0, which shows a toast about the phone's time
				// setting.
				if (list.size() != 0) {
					saveAndupdate(url, jsonList.toString());
					int playingIndex = 0;
					// Walks the first channel's programs from last to first. Example: entries at
					// 08:00, 10:00 and 12:00 with DateString().getTime() between 10:00 and 12:00:
					// 12:00 is marked 1, 10:00 is the first earlier one met, so it is marked 0 and
					// its title is passed to addName, and 08:00 is marked 1.
					for (int i = ((TVBean) list.get(0)).getTvLiveBean()
							.size() - 1; i >= 0; i--) {
						TVLiveBean tv = ((TVBean) list.get(0)).getTvLiveBean()
								.get(i);

						if (tv.getIntDate() >= new DateString().getTime()) {
							LiveFragment.addItem(tv.getTime(), tv.getTitle(), 1);
						} else {
							if (playingIndex == 0) {
								playingIndex = i;
								LiveFragment.addItem(tv.getTime(),
										tv.getTitle(), 0);
								LiveFragment.addName(tv.getTitle());
							} else {
								LiveFragment.addItem(tv.getTime(),
										tv.getTitle(), 1);
							}
						}
					}
				} else {
					handler.sendEmptyMessage(0);
				}
				// Reached even for an empty schedule, so the caller gets the empty list and the
				// cache is closed.
				return returnList(list);
			}
		}
		// Same request as "live", but the playing entry is marked only when id is today's date
		// string.
		if("date_select".equals(tag))
		{
			papgType = "live_list";
			url = setNetWorkUrl(context, papgType, id, "date");
			Log.e("url", url);
			JSONObject jsonList = Network.getResponseForGet(url, context);
			Log.e("jj", String.valueOf(jsonList));
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(
						JsonParser.TV, jsonList);
				if (list.size() != 0) {
					saveAndupdate(url, jsonList.toString());
					DateString datestring = new DateString();
					String curStringDate = datestring.getStringDate();
					if(curStringDate.equals(id))
					{
						int playingIndex = 0;
						for (int i = ((TVBean) list.get(0)).getTvLiveBean()
								.size() - 1; i >= 0; i--) {
							TVLiveBean tv = ((TVBean) list.get(0)).getTvLiveBean()
									.get(i);

							if (tv.getIntDate() >= new DateString().getTime()) {
								LiveFragment.addItem(tv.getTime(), tv.getTitle(), 1);
							} else {
								if (playingIndex == 0) {
									// Storing i+1 keeps playingIndex non-zero even when the
									// playing entry is at index 0, so no second entry gets marked
									// 0.
									playingIndex = i+1;
									LiveFragment.addItem(tv.getTime(),
											tv.getTitle(), 0);
									LiveFragment.addName(tv.getTitle());
								} else {
									LiveFragment.addItem(tv.getTime(),
											tv.getTitle(), 1);
								}
							}
						}
					}else
					{
						// For any other date, every program is marked 1 and no name is set.
						for (int i = ((TVBean) list.get(0)).getTvLiveBean()
								.size() - 1; i >= 0; i--) {
							TVLiveBean tv = ((TVBean) list.get(0)).getTvLiveBean()
									.get(i);
							LiveFragment.addItem(tv.getTime(), tv.getTitle(), 1);
							
						}
					}
					
				} 
				return returnList(list);
			}
		}
		// Fetches a video's details straight from the network, unlike the VideoViewActivity
		// branch, which reads through the cache.
		if ("view".equals(tag)) {
			papgType = "video_info";
			String needType = "id";
			url = setNetWorkUrl(context, papgType, id, needType);
			JSONObject jsonList = Network.getResponseForGet(url, context);
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(
						JsonParser.VIDEOINFO, jsonList);
				if (list != null) {
					
					saveAndupdate(url, jsonList.toString());
				}
				return returnList(list);
			}
		}
		//相册共用
		if ("pic".equals(tag)) {
			// Album screens share this list of hosts.
			papgType = "emcee_module";
			url = setNetWorkUrl(context, papgType, null, null);
			Log.e("----->", "url =" + url.toString());
			JSONObject jsonList = Network.getResponseForGet(url, context);
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(JsonParser.ICONS,
						jsonList);
				if (list != null) {
					saveAndupdate(url, jsonList.toString());
					for (int i = 0; i < list.size(); i++) {
						// ResConstant.iconbean ends up as the last entry, and emceeList is keyed
						// by title, so a repeated title keeps the later bean.
						ResConstant.iconbean = (IconsBean) list.get(i);
						ResConstant.emceeList.put(ResConstant.iconbean.getTitle(),
								ResConstant.iconbean);

					}

				}
				return returnList(list);
			}
		}
		if("pic_info".equals(tag))
		{
				papgType = "emcee_info";
				url = setNetWorkUrl(context, papgType, id, "id");
				Log.e("----->" , url);
				JSONObject jsonList = Network.getResponseForGet(url, context);
				Log.e("jsonList", String.valueOf(jsonList));
				
				if(jsonList != null)
				{
					list = jsonParser.ParseJsonString(JsonParser.PHOTODETAIL, jsonList);
					if(list != null)
					{
						String[] icons = new String[list.size()];
						
						for (int i = 0; i < list.size(); i++) {
							PhotoDetailBean bean = (PhotoDetailBean) list.get(i);
							// Takes the third icon of each photo, so every PhotoDetailBean must
							// carry at least three icons.
							icons[i] = bean.getIcons()[2];
						
						}
						PictureListActivity.setUrls(icons);
						saveAndupdate(url, jsonList.toString());
					}
					return returnList(list);
				}
		}
		//搜索
		if ("keyword".equals(tag)) {
			// Loads the hot search keywords.
			papgType = "search_hot";
			url = setNetWorkUrl(context, papgType, null, null);
			Log.e("----->", "url =" + url.toString());
			JSONObject jsonList = Network.getResponseForGet(url, context);
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(JsonParser.KEYWORD,
						jsonList);
				if (list != null) {
					saveAndupdate(url, jsonList.toString());

				}
				return returnList(list);
			}
		} 
		//游戏
		if ("game".equals(tag)) {
			// The game page makes two requests: one current match, then the game center list.
			papgType = "gaming";
			url = setNetWorkUrl(context, papgType, null, null);
			Log.e("----->", "url =" + url.toString());
			JSONObject jsonList = Network.getResponseForGet(url, context);
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(
						JsonParser.GAMING, jsonList);
				if (list != null) {
					saveAndupdate(url, jsonList.toString());
					// Only the first parsed match is handed to GameFragment.
					GamingBean bean = (GamingBean)list.get(0);
					GameFragment.addGamingItem(bean.getImg_emcee1(), bean.getImg_emcee2(), 
							bean.getName_game(),
							bean.getDaate(), bean.getStart_time(),
							bean.getEnd_time(), bean.getContent());
				}

			}
			// Runs even when the first request failed; its list is the one returned.
			papgType = "Ggame";
			url = setNetWorkUrl(context, papgType, null, null);
			Log.e("----->", "url =" + url.toString());
			JSONObject jsonList1 = Network.getResponseForGet(url, context);
			Log.e("Gamefragment", "jsonList =" + jsonList1);
			if (jsonList1 != null) {
				list = jsonParser.ParseJsonString(
						JsonParser.GAMECENTER, jsonList1);
				if (list != null) {
					saveAndupdate(url, jsonList1.toString());

				}
				return returnList(list);
			}
		} 
		//全部游戏
		if ("allgame".equals(tag)) {
			// Each game in the full list is also pushed into AllGameActivity's static list.
			papgType = "game_list";
			url = setNetWorkUrl(context, papgType, null, null);
			Log.e("----->", "url =" + url.toString());
			JSONObject jsonList = Network.getResponseForGet(url, context);
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(
						JsonParser.GAMELIST, jsonList);
				if (list != null) {
					saveAndupdate(url, jsonList.toString());
					for (int i = 0; i < list.size(); i++) {
						PushGameBean bean = (PushGameBean) list.get(i);
						AllGameActivity.addItem(bean.getId(),  bean.getName(),bean.getEname(),
								bean.getSmallImg(), bean.getBigImg(),
								bean.getType(), bean.getSize());
					}
				}
				return returnList(list);
			}
		} 
		if ("gameinfo".equals(tag)) {
			papgType = "game_info";
			url = setNetWorkUrl(context, papgType, id, "id");
			Log.e("----->", "url =" + url.toString());
			JSONObject jsonList = Network.getResponseForGet(url, context);
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(
						JsonParser.GAMEINFO, jsonList);
				if (list != null) {
					saveAndupdate(url, jsonList.toString());
					for (int i = 0; i < list.size(); i++) {
					}
				}
				return returnList(list);
			}
		} 
		//赛事日期
		if ("match_date".equals(tag)) {
			// Loads the match dates and splits them into past and open guessing days.
			papgType = "match_date";
			url = setNetWorkUrl(context, papgType, null, null);
			Log.e("----->", "url =" + url.toString());
			JSONObject jsonList = Network.getResponseForGet(url, context);
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(JsonParser.MATCHDATE, jsonList);
				if (list != null) {
					saveAndupdate(url, jsonList.toString());
					// Both lists are cleared first, so a reload replaces the dates instead of
					// appending to them.
					GuessFragment.guessinglist.clear();
					GuessFragment.overlist.clear();

					for (int i = 0; i < list.size(); i++) {
						MatchDateBean matchdatebean = (MatchDateBean) list.get(i);
						String time = matchdatebean.getDate();
						int guessing_time = new DateString().getTime(time);
						int now_time = new DateString().getTime
								(new DateString().getStringDate());
						// The comparison is strict, so yesterday goes to the guessed list while
						// today itself still counts as open for guessing.
						if(guessing_time < now_time)
						{
							GuessFragment.addGuessedItem(matchdatebean.getDate(), matchdatebean.getWeek());
						}else{
							GuessFragment.addGuessingItem(matchdatebean.getDate(), matchdatebean.getWeek());	
						}
					}
					return returnList(list);
				}
			}
		}
		//赛事列表
		if ("match_list".equals(tag)) {
			// With needType "date" the URL carries "&date=" + id, the day whose matches are
			// listed.
			papgType = "match_list";
			url = setNetWorkUrl(context, papgType, id, "date");
			Log.e("----->", "url =" + url.toString());
			JSONObject jsonList = Network.getResponseForGet(url, context);
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(JsonParser.MATCHLIST,
						jsonList);
				if (list != null) {
					saveAndupdate(url, jsonList.toString());

				}
				return returnList(list);
			}
		} 
		if ("user_init".equals(tag)) {
			papgType = "user_init";
			// The default "" keeps needType non-null, so setNetWorkUrl takes its signed user_init
			// branch.
			tokenkey = preferences.getString("tokenkey" , "");
			url = setNetWorkUrl(context, papgType, id, tokenkey);
			Log.e("----->", "url =" + url.toString());
			JSONObject jsonList = Network.getResponseForGet(url, context);
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(JsonParser.MYGUESS,
						jsonList);
				if (list != null) {
					Log.e(TAG , "jj =" + jsonList.toString());
					// Cached under the token id rather than the URL, since the URL carries a
					// signature.
					saveAndupdate(id, jsonList.toString());
					token = preferences.getString("token", "");
					if(!"".equals(token))
					{
						// The user's guess data is stored under the saved token only when a token
						// exists.
						ResConstant.myguess.put(token, (MyGuessBean) list.get(0));
					}
					List<MyGuessInfoBean> mglist = ((MyGuessBean) list.get(0)).getJcinfo();
					if(mglist.size()>0)
					{
						SharedPreferences.Editor editor = preferences.edit();
						for (int i = 0; i < mglist.size(); i++) {
							MyGuessInfoBean myguessinfobean = mglist.get(i);
							String itemId = myguessinfobean.getId();
							// Marks each guessed item as done under the token followed by the item
							// id; token "t" and item "42" give the key "t42".
							editor.putBoolean(token+itemId, true);
						}
						// One commit writes all the flags together.
						editor.commit();
					}
				}
				return returnList(list);
			}
		} 
		
		// Loads the order list; the URL carries only the device parameters.
		if ("jc_order".equals(tag)) {
			papgType = "jc_order";
			url = setNetWorkUrl(context, papgType, null, null);
			Log.e("----->", "url =" + url.toString());
			JSONObject jsonList = Network.getResponseForGet(url, context);
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(JsonParser.MYORDER,
						jsonList);
				if (list != null) {
					
					saveAndupdate(url, jsonList.toString());
				}
				return returnList(list);
			}
		} 
		
		//专辑相关界面
		if (context instanceof AlbumActivity) 
		{
			// Tag "1" means a tag search by id; any other tag lists videos by id_type, and both
			// use the current page.
			String needType;
			if ("1".equals(tag)) 
			{
				papgType = "tag_search";
				needType = "id";
			} else {
				papgType = "video_list";
				needType = "id_type";
			}
			url = setNetWorkUrl(context, papgType, id, needType);
			// Reads through the cache helper with the built URL instead of calling Network
			// directly.
			JSONObject jsonList = cacheDB.getJsonObject(url, jsonParser);
			
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(JsonParser.ALBUM,
						jsonList);
				if (list != null) {
					saveAndupdate(url, jsonList.toString());
					// Builds rows of two. With five videos the pairs are (0,1), (2,3) and (4,
					// blank), and the blank bean fills the right side of the last row.
					for (int i = 0; i < list.size(); i+=2) {
						VideoListBean bean = (VideoListBean) list.get(i);
						if(i+1 < list.size())
						{
							bean2 = (VideoListBean) list.get(i + 1);
						}else{
							bean2 = new VideoListBean(
									"", "", "", "", "", "", "");
						}
						AlbumActivity.addItem
						(
								bean.getPic(), 
								bean.getTitle(), 
								bean.getId(), 
								bean.getTimechar(),
								bean.getVideo(), 
								bean2.getPic(), 
								bean2.getTitle(), 
								bean2.getId(), 
								bean2.getTimechar(),
								bean2.getVideo()
						);
					}
					return returnList(list);
				}
			}
		}
		if (context instanceof SearchActivity) {
			papgType = "video_search";
			// "keyword" reaches setNetWorkUrl's endsWith("keyword") branch, so the search URL is
			// paged by the page field.
			String needType = "keyword";
			url = setNetWorkUrl(context, papgType, id, needType);
			JSONObject jsonList = cacheDB.getJsonObject(url, jsonParser);
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(JsonParser.ALBUM,
						jsonList);
				if (list != null) {
					saveAndupdate(url, jsonList.toString());
					for (int i = 0; i < list.size(); i++) {
						VideoListBean bean = (VideoListBean) list.get(i);
						SearchActivity.addItem(bean.getId(), bean.getPic(), bean.getTitle(),
								bean.getDatetime(), bean.getClick(),
								bean.getVideo(), bean.getTimechar());

					}
					return returnList(list);
				}
			}
		}
		if (context instanceof VideoViewActivity) {
			papgType = "video_info";
			String needType = "id";
			url = setNetWorkUrl(context, papgType, id, needType);
			JSONObject jsonList = cacheDB.getJsonObject(url, jsonParser);
			Log.e("----->", "jsonList =" + jsonList);
			if (jsonList != null) {
				list = jsonParser.ParseJsonString(JsonParser.VIDEOINFO,
						jsonList);
				if (list != null) {
					saveAndupdate(url, jsonList.toString());
					// Related videos come from the first VideoInfoBean and go into
					// VideoViewActivity's static list.
					List<VideoListBean> beanlist = ((VideoInfoBean)list.get(0))
							.getBeanlist();
					for (int i = 0; i < beanlist.size(); i++) {
						VideoListBean bean = beanlist.get(i);
						VideoViewActivity.addItem(bean.getId(), bean.getPic(), bean.getTitle(),
								bean.getDatetime(), bean.getClick(),
								bean.getVideo(), bean.getTimechar());
					}
					return returnList(list);
				}
			}
		}
		//版本更新
		if(context instanceof FunctionActivity)
		{
			// Fetches the update info from ResConstant.updateandroid; callers get it through
			// FunctionActivity.versionBean and ResConstant.softwareVersion, not the return value.
			JSONObject object = Network.getResponseForGet(ResConstant.updateandroid, context);
			if(object != null)
			{
				List<?> versionList = jsonParser.ParseJsonString(JsonParser.SETTING, object);
				VersionBean bean = (VersionBean) versionList.get(0);
				ResConstant.softwareVersion = bean.getVersion();
				FunctionActivity.versionBean = bean;
			}
		}
		
		// Reached when no branch matched or a branch's request or parse gave null.
		return null;
		
	}

	/**
	 * The isSave flag set in isUpdate (or getJsonObject) picks insert or update.
	 */
	private void saveAndupdate(String url , String jsonObject) {
		
		// The key is the URL in most branches and the token id in user_init; cacheDB must be set
		// when this runs.
		if(cacheDB.isSave)
		{
			Log.e("----->", "进入到了存储数据的阶段");
			cacheDB.addItem(url, jsonObject);

		}else
		{
			Log.e("----->", "进入到更新数据阶段");
			cacheDB.updateContent(url, jsonObject);
		}
	}
	
	/**
	 * Does nothing without a context; the boolean is not passed back through SelectAction.
	 */
	private boolean SkipView(String skipId) {
		boolean success = false;
		if (context != null) {
			success = SwitchView(skipId);
		}
		return success;
	}
	
	/**
	 * From the splash screen, id "true" opens the welcome screen and anything else opens the main
	 * screen. From the main screen, any id but "0" opens the album with that id as HeroId; otherwise
	 * nothing opens. skipId must be non-null here.
	 */
	private boolean SwitchView(String skipId) {
		// Reset so that a context matching neither screen opens nothing.
		activityIntent = null;

		Log.e("_id", skipId + "");

		if (context instanceof SplashActivity) {
			// Reads the id field, which SelectAction has just set to skipId.
			if ("true".equals(id)) {
				activityIntent = new Intent(context, WelcomeActivity.class);
			} else {
				activityIntent = new Intent(context, MainActivity.class);
			}

		}

		if (context instanceof MainActivity && !skipId.equals("0")) {
			activityIntent = new Intent(context, AlbumActivity.class);
			activityIntent.putExtra("HeroId", skipId); // 将id值赋值到intent上
		}
		if (activityIntent != null) {
			context.startActivity(activityIntent);
		}
		boolean success = activityIntent != null ? true : false;
		// The cast is safe here because an intent exists only when context is one of the two
		// activity screens.
		if (success) {
			((Activity) context).overridePendingTransition(
					R.anim.push_forward_in, R.anim.push_forward_out);
		}
		return success;
	}
	
	/**
	 * Every returning branch comes through here and closes and drops cacheDB. The next
	 * SelectAction takes the cache of its own isUpdate call, or opens a new one.
	 */
	private List returnList(List list) {
		// Closes the cache before handing back the list, so a later call cannot write to this
		// database handle.
		if (cacheDB != null) {
			cacheDB.DestroyDB();
			cacheDB = null;
		}

		return list == null ? null : list;
		
	}

	/**
	 * Pads to two digits: 7 gives "07" and 12 gives "12".
	 */
	private String formatTime(int t) {
		String time;
		if(t >= 10)
		{
			time = t + "";
		}else {
			time = "0" + t;
		}
		return time;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the Presenter, so that
	 * thread must have one.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/** 提示使用者当前系统时间不对应 **/
			case 0:
				// Message 0 comes only from the "live" branch when the schedule is empty, and uses
				// the latest caller's context.
				Toast.makeText(context, "当前系统时间设置不正确 ，可能获取不到节目单，请重新设置系统时间",
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		};
	};
	
	/** Builds a signed request URL carrying token, account and result parameters */
	public String setNetWorkUrl(
								Context context , 
								String papgType , 
								String id , 
								String token , 
								String tokenkey , 
								String account , 
								String result , 
								String _sign , 
								String aid , 
								String sid)
	{
		// The caller supplies the signature, which is appended as given; the aid and sid values in
		// the query come from ResConstant.User, and null arguments appear as the text "null".
		String params = addParams(context);
		return (ResConstant.interfaceAddress + papgType 
				+ "&id=" + id 
				+ "&token=" + token 
				+ "&tokenkey=" + tokenkey 
				+ "&account=" + account 
				+ "&id_result=" + result 
				+ "&aid=" + ResConstant.User.AID
				+ "&sid=" + ResConstant.User.SID
				+ "&sign=" + _sign
				+ params).replaceAll(" ", "%20");
	}

	/** Builds the request URL for the given page type and parameter */
	public String setNetWorkUrl(Context context, String papgType, String id1,
			String needType) {
		// The arguments are also kept in fields, so the last URL's type, id and needType stay
		// readable afterwards.
		this.papgType = papgType;
		this.id1 = id1;
		this.needType = needType;
		String params = addParams(context);
		if (needType != null) {
			
			// The page type checks come before the needType checks, so tag_search and user_init
			// always win over the generic needType forms.
			if (papgType.equals("tag_search")) 
			{
				return (ResConstant.interfaceAddress + papgType + "&"
						+ "page=" + page + "&perpage=20&"
						+ needType + "=" + id1 
						+ params).replaceAll(" ", "%20");

			}else if(papgType.equals("user_init"))
			{
				// Signs AID|SID|token|tokenkey|KEY with MD5. The token travels in id1 and the
				// token key in needType.
				sign = ResConstant.User.AID + "|" + ResConstant.User.SID + "|"
						+ id1 + "|" + needType + "|" + ResConstant.User.KEY;
				_sign = MD5ToText.MD5Encode(sign);
				return (ResConstant.interfaceAddress + papgType +
						"&token=" + id1 +
						"&tokenkey=" + needType+
						"&aid=" + ResConstant.User.AID + 
						"&sid=" + ResConstant.User.SID + 
						"&sign=" + _sign +
						params).replaceAll(" ", "%20");

			} else if (needType.equals("id")) {
				// A null id1 is written as "&id=null" by string concatenation.
				return (ResConstant.interfaceAddress + papgType + "&"
						+ needType + "=" + id1 
						+ params).replaceAll(" ", "%20");
				
			}else if (needType.equals("itemkeyword")) 
			{
				// Unlike the generic keyword branch, this one always asks for page 1, and it comes
				// first so "itemkeyword" never reaches endsWith("keyword").
				return (ResConstant.interfaceAddress + papgType 
						+ "&" + "page=1&perpage=20&"
						 + "keyword=" + id1 
						+ params).replaceAll(" ", "%20");
				
			} else if (needType.equals("id_type")) {
				return (ResConstant.interfaceAddress + papgType + "&"
						+ "page=" + page + "&perpage=20&"
						+ needType + "=" + id1 
						+ params).replaceAll(" ", "%20");
				
			} else if (needType.endsWith("keyword")) {
				// Example: needType "keyword", id1 "abc", page 2 gives
				// "video_search&page=2&perpage=20&keyword=abc" followed by the device parameters.
				return (ResConstant.interfaceAddress + papgType + "&"
						+ "page=" + page + "&perpage=20&"
						+ needType + "=" + id1 
						+ params).replaceAll(" ", "%20");
			}else{
				return (ResConstant.interfaceAddress + papgType + "&"
						+ needType + "=" + id1 
						+ params).replaceAll(" ", "%20");
			} 
		} else {
			// Without needType only the device parameters are added; replaceAll encodes spaces as
			// %20 and leaves every other character unchanged.
			return (ResConstant.interfaceAddress + papgType
					+ params).replaceAll(" ", "%20");
		}

	}
	
	private String addParams(Context context) {

		// Also assigns the preferences field, which the user_init branch reads later.
		preferences = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);

		// A missing key keeps the previous field value, which is null until a value has been read,
		// and null is written into the URL as "null".
		facility_type = preferences.getString("facility_type", facility_type);
		system_version = preferences.getString("system_version",
				system_version);
		facility_id = preferences.getString("facility_id", facility_id);
		facility_size = preferences.getString("facility_size", facility_size);
		facility_location = GPSInfoService.getInstance(context)
				.getLastPosition();

		// An empty position from the GPS service is replaced by a fixed fallback value, while a
		// null position is written as "null".
		if ("".equals(facility_location)) {

			facility_location = "122,37";
		}

		String params = "&facility_type=" + facility_type + "&system_version="
				+ system_version + "&facility_id=" + facility_id
				+ "&facility_size=" + facility_size + "&facility_location="
				+ facility_location;
		return params;
	}

}
