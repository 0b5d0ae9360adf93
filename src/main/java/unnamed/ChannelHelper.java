package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import galmevel.MediaPlay.GalmevelEnvironment;

import java.io.File;

import org.json.JSONObject;

/**
 * Channel helpers: messages, the SDK's server address and the blocking requests to it.
 */
public final class ChannelHelper {

	private ChannelHelper() {
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showAlert(Activity activity, String title, String msg) {
		if (activity == null || activity.isFinishing())
			return;
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton(ResourceHelper.getString(13), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * The SDK's server base address, from the system property gtv.server.
	 */
	public static String getServerAddress() {
		return System.getProperty("gtv.server", "http://127.0.0.1:8080");
	}

	/**
	 * The folder for cached channel information, or null before setUp.
	 */
	public static String getCachePath() {
		Context context = GalmevelEnvironment.getStatsContext();
		if (context == null)
			return null;
		File dir = new File(context.getCacheDir(), "galmevel");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Loads the catch-up stream of a channel. Never null: the url stays null when there is none.
	 */
	public static StreamInfo loadCatchUpStream(int channelId, AdConfig downloader) {
		StreamInfo info = new StreamInfo();
		String text = get(getServerAddress() + "/sdk/catchup?id=" + channelId);
		if (text != null) {
			try {
				JSONObject o = new JSONObject(text);
				info.url = o.optString("url", null);
				info.level = o.optInt("level", 0);
				info.type = o.optInt("type", 0);
				info.name = o.optString("name", null);
			} catch (Exception e) {
				Log.e("ChannelHelper", "catch-up stream: " + e);
			}
		}
		return info;
	}

	/**
	 * A blocking GET. Returns the body as UTF-8 text, or null on any failure or a status other
	 * than 200.
	 */
	static String get(String url) {
		int[] code = new int[1];
		byte[] body = AdConfig.get(url, code);
		if (code[0] != 200)
			return null;
		try {
			return new String(body, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
	}
}
