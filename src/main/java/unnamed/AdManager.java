package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's ad store and the image cache's url-to-file index. The store is the ad list of the
 * SDK's ad server: which source each channel type uses ("GALMEVEL" = this store, "RLM" = the
 * RLM server) and the stored loading, floating, image, logo and title ads. An ad with channelId 0
 * is for every channel. The list is fetched again each time a worker thread asks for a source.
 */
public final class AdManager {
	private static final AdManager instance = new AdManager();

	static final class FileEntry {
		String path;
		long time;
	}

	private final HashMap files = new HashMap();
	private HashMap sources = new HashMap();
	private ArrayList loadingAds = new ArrayList();
	private ArrayList floatingAds = new ArrayList();
	private ArrayList imageAds = new ArrayList();
	private ArrayList logoAds = new ArrayList();
	private ArrayList titleAds = new ArrayList();
	private final ArrayList storedFloatingAds = new ArrayList();

	public static AdManager getInstance() {
		return instance;
	}

	public synchronized boolean contains(String url, String path, long time) {
		FileEntry e = (FileEntry) files.get(url);
		if (e == null || !e.path.equals(path)) {
			return false;
		}
		e.time = time;
		return true;
	}

	public synchronized void add(String url, String path, long time) {
		FileEntry e = new FileEntry();
		e.path = path;
		e.time = time;
		files.put(url, e);
	}

	public synchronized String getPath(String url) {
		FileEntry e = (FileEntry) files.get(url);
		return e == null ? null : e.path;
	}

	public synchronized void touch(String url, long time) {
		FileEntry e = (FileEntry) files.get(url);
		if (e != null) {
			e.time = time;
		}
	}

	/**
	 * The ad source of a channel type, "GALMEVEL" when the list names none. Blocking: it fetches
	 * the ad list when called off the main thread.
	 */
	public String getAdSource(String channelType) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			load();
		}
		synchronized (this) {
			String source = (String) sources.get(channelType);
			return source != null ? source : "GALMEVEL";
		}
	}

	public synchronized AdBannerItem getLoadingAd(Integer channelId) {
		return (AdBannerItem) find(loadingAds, channelId.intValue());
	}

	public synchronized AdFloatingItem getFloatingAd(int channelId, String source) {
		if ("GALMEVEL".equals(source)) {
			return (AdFloatingItem) find(floatingAds, channelId);
		}
		return (AdFloatingItem) find(storedFloatingAds, channelId);
	}

	public synchronized AdActionImageItem getImageAd(int channelId) {
		return (AdActionImageItem) find(imageAds, channelId);
	}

	public synchronized AdLogoItem getLogoAd(int channelId) {
		return (AdLogoItem) find(logoAds, channelId);
	}

	public synchronized TitleAdItem getTitleAd(int channelId) {
		return (TitleAdItem) find(titleAds, channelId);
	}

	/**
	 * Keeps a floating ad from the RLM server, replacing the channel's earlier one.
	 */
	public synchronized void storeFloatingAd(AdFloatingItem item) {
		for (int i = storedFloatingAds.size() - 1; i >= 0; i--) {
			if (((AdFloatingItem) storedFloatingAds.get(i)).channelId == item.channelId) {
				storedFloatingAds.remove(i);
			}
		}
		storedFloatingAds.add(item);
	}

	/**
	 * False while the channel's floating ad has been shown frequencyCount times within the last
	 * frequencyPeriod seconds, or has expired.
	 */
	public boolean canShowAd(Context context, int channelId) {
		AdFloatingItem ad;
		synchronized (this) {
			ad = (AdFloatingItem) find(storedFloatingAds, channelId);
			if (ad == null) {
				ad = (AdFloatingItem) find(floatingAds, channelId);
			}
		}
		if (ad == null) {
			return true;
		}
		long now = System.currentTimeMillis();
		if (ad.expireTime > 0 && ad.expireTime < now) {
			return false;
		}
		if (ad.frequencyCount <= 0) {
			return true;
		}
		return countShows(context, channelId, now - ad.frequencyPeriod * 1000L) < ad.frequencyCount;
	}

	/**
	 * Records one show of the channel's floating ad for canShowAd.
	 */
	public void onFloatingAdShown(Context context, int channelId) {
		SharedPreferences prefs = context.getSharedPreferences("galmevel.ads", 0);
		String key = "shows_" + channelId;
		String shows = prefs.getString(key, "");
		prefs.edit().putString(key, shows + System.currentTimeMillis() + ",").commit();
	}

	private int countShows(Context context, int channelId, long since) {
		String shows = context.getSharedPreferences("galmevel.ads", 0).getString("shows_" + channelId, "");
		int count = 0;
		for (String t : shows.split(",")) {
			if (t.length() > 0 && Long.parseLong(t) >= since) {
				count++;
			}
		}
		return count;
	}

	private static Object find(ArrayList ads, int channelId) {
		long now = System.currentTimeMillis();
		Object any = null;
		for (int i = 0; i < ads.size(); i++) {
			Object ad = ads.get(i);
			int id = 0;
			long expire = 0;
			if (ad instanceof AdBannerItem) {
				id = ((AdBannerItem) ad).channelId;
				expire = ((AdBannerItem) ad).expireTime;
			} else if (ad instanceof AdFloatingItem) {
				id = ((AdFloatingItem) ad).channelId;
				expire = ((AdFloatingItem) ad).expireTime;
			}
			if (ad instanceof AdBannerItem && expire > 0 && expire < now) {
				continue;
			}
			if (id == channelId) {
				return ad;
			}
			if (id == 0 && any == null) {
				any = ad;
			}
		}
		return any;
	}

	/**
	 * Fetches the ad list; the store keeps its ads when the server gives none.
	 */
	private void load() {
		JSONObject list;
		try {
			list = AdRequester.requestAdList();
		} catch (Exception e) {
			Log.e("AdManager", "ad list: " + e);
			return;
		}
		if (list == null) {
			return;
		}
		try {
			HashMap newSources = new HashMap();
			JSONObject src = list.optJSONObject("sources");
			if (src != null) {
				JSONArray names = src.names();
				for (int i = 0; names != null && i < names.length(); i++) {
					newSources.put(names.getString(i), src.getString(names.getString(i)));
				}
			}
			long now = System.currentTimeMillis();
			ArrayList loading = new ArrayList();
			JSONArray a = list.optJSONArray("loading");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				AdBannerItem item = new AdBannerItem();
				fillImage(item, o);
				item.channelId = o.optInt("channelId");
				item.content = o.optString("content", null);
				item.baseUrl = o.optString("baseUrl", null);
				item.position = o.optInt("position");
				item.expireTime = o.has("endTime") ? now + o.getLong("endTime") * 1000L : Long.MAX_VALUE;
				loading.add(item);
			}
			ArrayList floating = new ArrayList();
			a = list.optJSONArray("floating");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				AdFloatingItem item = new AdFloatingItem();
				item.imageUrl = o.optString("imageUrl", null);
				item.fileName = item.imageUrl == null ? null : URLUtil.guessFileName(item.imageUrl, null, null);
				item.linkUrl = o.optString("linkUrl", null);
				item.content = o.optString("content", null);
				item.baseUrl = o.optString("baseUrl", null);
				item.reportUrl = o.optString("reportUrl", null);
				item.channelId = o.optInt("channelId");
				item.sourceType = 1;
				item.expireTime = o.has("endTime") ? now + o.getLong("endTime") * 1000L : 0;
				String[] frequency = o.optString("frequency", "").split(":");
				if (frequency.length == 2) {
					item.frequencyCount = Integer.parseInt(frequency[0]);
					item.frequencyPeriod = Long.parseLong(frequency[1]);
				}
				floating.add(item);
			}
			ArrayList images = new ArrayList();
			a = list.optJSONArray("image");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				AdActionImageItem item = new AdActionImageItem();
				fillImage(item, o);
				images.add(item);
			}
			ArrayList logos = new ArrayList();
			a = list.optJSONArray("logo");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				AdLogoItem item = new AdLogoItem();
				item.imageUrl = o.optString("imageUrl", null);
				item.fileName = item.imageUrl == null ? null : URLUtil.guessFileName(item.imageUrl, null, null);
				item.linkUrl = o.optString("linkUrl", null);
				logos.add(item);
			}
			ArrayList titles = new ArrayList();
			a = list.optJSONArray("title");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				TitleAdItem item = new TitleAdItem();
				item.linkUrl = o.optString("linkUrl", null);
				titles.add(item);
			}
			synchronized (this) {
				sources = newSources;
				loadingAds = loading;
				floatingAds = floating;
				imageAds = images;
				logoAds = logos;
				titleAds = titles;
			}
		} catch (JSONException e) {
			Log.e("AdManager", "ad list: " + e);
		} catch (NumberFormatException e) {
			Log.e("AdManager", "ad list: " + e);
		}
	}

	private static void fillImage(AdActionImageItem item, JSONObject o) {
		item.imageUrl = o.optString("imageUrl", null);
		item.fileName = item.imageUrl == null ? null : URLUtil.guessFileName(item.imageUrl, null, null);
		item.type = o.optString("type", null);
		item.actionType = o.optInt("actionType");
		item.phone = o.optString("phone", null);
		item.smsBody = o.optString("smsBody", null);
		item.linkUrl = o.optString("linkUrl", null);
		item.reportUrl = o.optString("reportUrl", null);
		item.duration = o.optInt("duration");
	}
}
