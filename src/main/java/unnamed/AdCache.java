package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import galmevel.MediaPlay.GalmevelEnvironment;

/**
 * The SDK's local store (SharedPreferences "galmevel.cache"): plain key/value settings, each
 * channel's last play time and play information, and the tag of its cached loading image.
 * It opens once GalmevelEnvironment has the application context.
 */
public final class AdCache {
	private static final AdCache instance = new AdCache();
	private SharedPreferences prefs;

	public static AdCache getInstance() {
		return instance;
	}

	private SharedPreferences prefs() {
		if (prefs == null) {
			Context context = GalmevelEnvironment.getStatsContext();
			if (context != null) {
				prefs = context.getSharedPreferences("galmevel.cache", 0);
			}
		}
		return prefs;
	}

	public synchronized String get(String key) {
		return prefs() == null ? null : prefs.getString("kv_" + key, null);
	}

	public synchronized void add(String key, String value) {
		if (prefs() != null && !prefs.contains("kv_" + key)) {
			prefs.edit().putString("kv_" + key, value).commit();
		}
	}

	public synchronized void update(String key, String value) {
		if (prefs() != null && prefs.contains("kv_" + key)) {
			prefs.edit().putString("kv_" + key, value).commit();
		}
	}

	/**
	 * playTime is in seconds since the epoch. False when the store is not ready.
	 */
	public synchronized boolean updatePlayTime(Channel channel, long playTime) {
		if (prefs() == null || channel == null) {
			return false;
		}
		return prefs.edit().putLong("play_time_" + channel.id, playTime).commit();
	}

	public synchronized void saveChannelInfo(ChannelRecord record, Channel channel) {
		if (prefs() == null || record == null || channel == null) {
			return;
		}
		prefs.edit().putInt("price_" + channel.id, record.price).putInt("count_" + channel.id, record.count)
				.putLong("version_" + channel.id, record.version).commit();
	}

	/**
	 * True while the channel's cached loading image belongs to tag. A new tag is remembered and
	 * reported as not valid once, so the old file is dropped.
	 */
	public synchronized boolean isLoadingImageValid(Channel channel, String tag) {
		if (prefs() == null) {
			return true;
		}
		String key = "loading_tag_" + channel.id;
		String stored = prefs.getString(key, null);
		if (stored == null ? tag == null : stored.equals(tag)) {
			return true;
		}
		prefs.edit().putString(key, tag).commit();
		return stored == null;
	}
}
