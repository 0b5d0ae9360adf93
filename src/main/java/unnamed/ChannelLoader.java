package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import galmevel.MediaPlay.AudioActivity;
import galmevel.MediaPlay.GalmevelEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the SDK's channel list, a channel's stream sources and its play information from the
 * SDK's server (ChannelHelper.getServerAddress()). All loads block: call them on a worker thread.
 */
public final class ChannelLoader {

	private ChannelLoader() {
	}

	/**
	 * Loads the channel list into list.items. Returns false when it could not be loaded; the
	 * items are then left as they were.
	 */
	public static boolean loadChannels(ChannelList list) {
		String text = ChannelHelper.get(ChannelHelper.getServerAddress() + "/sdk/channels");
		if (text == null)
			return false;
		try {
			JSONArray a = new JSONObject(text).getJSONArray("channels");
			List items = new ArrayList();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Channel c = new Channel();
				c.identify = o.optString("identify", null);
				c.id = o.optInt("id");
				c.type = o.optInt("type");
				c.mode = o.optInt("mode");
				c.name = o.optString("name", null);
				c.cpId = o.optInt("cpId");
				c.cpName = o.optString("cpName", null);
				c.imageUrl = o.optString("imageUrl", null);
				c.shareImageUrl = o.optString("shareImageUrl", null);
				c.price = o.optInt("price");
				c.epgDate = o.optString("epgDate", null);
				items.add(c);
			}
			synchronized (list) {
				list.items = items;
			}
			return true;
		} catch (Exception e) {
			Log.e("ChannelLoader", "channel list: " + e);
			return false;
		}
	}

	/**
	 * Loads the stream sources of a channel. Never null; streams is empty when none was found.
	 */
	public static ChannelSourceList loadSources(Channel channel) {
		ChannelSourceList list = new ChannelSourceList();
		String text = ChannelHelper.get(ChannelHelper.getServerAddress() + "/sdk/sources?id=" + channel.id);
		if (text == null)
			return list;
		try {
			JSONObject o = new JSONObject(text);
			list.shareImageUrl = o.optString("shareImageUrl", null);
			list.type = o.optString("type", null);
			JSONArray a = o.optJSONArray("streams");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject s = a.getJSONObject(i);
				StreamInfo info = new StreamInfo();
				info.url = s.optString("url", null);
				info.level = s.optInt("level");
				info.type = s.optInt("type");
				info.name = s.optString("name", null);
				list.streams.add(info);
			}
		} catch (Exception e) {
			Log.e("ChannelLoader", "sources of " + channel.id + ": " + e);
		}
		return list;
	}

	/**
	 * Hands an audio channel to AudioActivity (which plays it as audio, media type 3, by
	 * default). Without a URL, AudioActivity loads the channel's sources itself. Returns 0 when
	 * the screen was started.
	 */
	public static int playExternal(Channel channel, StreamInfo source, Activity activity) {
		Intent intent = new Intent(activity, AudioActivity.class);
		if (source != null && source.url != null)
			intent.putExtra("URL", source.url);
		putChannel(intent, channel);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			Log.e("ChannelLoader", "playExternal: " + e);
			return -1;
		}
		return 0;
	}

	/**
	 * Puts the channel's fields in a player screen's intent, under the names the screens read.
	 */
	public static void putChannel(Intent intent, Channel channel) {
		intent.putExtra("referrer", channel.referrer);
		intent.putExtra("channel_name", channel.name);
		intent.putExtra("channel_video_list", channel.videoList);
		intent.putExtra("channel_id", channel.id);
		intent.putExtra("channel_type", channel.type);
		intent.putExtra("channel_cpid", channel.cpId);
		intent.putExtra("channel_cpname", channel.cpName);
		intent.putExtra("channel_image_url", channel.imageUrl);
		intent.putExtra("channel_epg_date", channel.epgDate);
		intent.putExtra("channel_identify", channel.identify);
	}

	/**
	 * The play information cached under cachePath, or null.
	 */
	public static ChannelRecord loadCachedInfo(Channel channel, String cachePath) {
		if (cachePath == null)
			return null;
		File f = new File(cachePath, "info_" + channel.id + ".json");
		if (!f.exists())
			return null;
		try {
			FileInputStream in = new FileInputStream(f);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			ChannelRecord record = new ChannelRecord();
			return parseInfo(out.toString("UTF-8"), record) ? record : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loads the play information from the server and caches it under cachePath. Null on failure.
	 */
	public static ChannelRecord fetchInfo(Channel channel, String cachePath, String serverAddress, AdConfig downloader) {
		String text = ChannelHelper.get(serverAddress + "/sdk/info?id=" + channel.id);
		ChannelRecord record = new ChannelRecord();
		if (text == null || !parseInfo(text, record))
			return null;
		if (cachePath != null) {
			try {
				FileOutputStream out = new FileOutputStream(new File(cachePath, "info_" + channel.id + ".json"));
				out.write(text.getBytes("UTF-8"));
				out.close();
			} catch (Exception e) {
				Log.e("ChannelLoader", "cache info: " + e);
			}
		}
		return record;
	}

	/**
	 * Requests the play information into record, and sets the channel's price and the plays left.
	 */
	public static boolean requestInfo(Channel channel, ChannelRecord record, GalmevelEnvironment status, AdConfig downloader) {
		String text = ChannelHelper.get(ChannelHelper.getServerAddress() + "/sdk/info?id=" + channel.id);
		if (text == null || !parseInfo(text, record))
			return false;
		channel.price = record.price;
		if (status != null)
			status.count = record.count;
		return true;
	}

	private static boolean parseInfo(String text, ChannelRecord record) {
		try {
			JSONObject o = new JSONObject(text);
			record.id = o.optInt("id");
			record.price = o.optInt("price");
			record.count = o.optInt("count");
			record.version = o.optLong("version");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
