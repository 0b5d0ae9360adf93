/*
 * Static helpers with no shared state: version name, APK check, wifi check, dp-to-pixel and
 * screen-size values from display metrics, the first IPv4 address, the external storage root, a
 * regex match and a bitmap download. The methods that catch exceptions turn failures into "",
 * false or null instead of throwing. dip2px, isAccount and the screen helpers do not catch
 * anything.
 */
package com.lorbelix.newdjgtx.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;

public class CommonUtil {

	/** 当前软件版本名 */
	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName can itself be null if the package declares none.
			return info.versionName;
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
			return "";
		}
	}

	/** 安装包是否完整（能解析出包信息） */
	public static boolean checkApkFile(String path, Context context) {
		try {
			// getPackageArchiveInfo returns null when the file cannot be parsed, so a truncated
			// download gives false.
			return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** 是否连着wifi */
	public static boolean checkwifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Gives false when there is no active network or it is not connected.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values: 3 dp at density 1.5 is 4.5, plus
		// 0.5 gives 5, where plain truncation would give 4.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/** 本机第一个非回环的IPv4地址 */
	public static String getLocalIpAddress() {
		try {
			// "First" means first in the platform's enumeration order, which is not guaranteed.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				for (Enumeration<InetAddress> addrs = en.nextElement().getInetAddresses(); addrs.hasMoreElements();) {
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
		}
		return "";
	}

	/** SD卡根目录，以"/"结尾 */
	public static String getRootFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	public static boolean isAccount(String account, String regex) {
		// matches must cover the whole string, and a null account throws NullPointerException.
		return account.matches(regex);
	}

	/** 下载网络图片，失败返回null */
	public static Bitmap returnBitMap(Context context, String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Both timeouts are 10 s. This is blocking network I/O, so calling it on the main
			// thread fails with NetworkOnMainThreadException.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			try {
				// decodeStream returns null for data it cannot decode. The finally block closes
				// the stream and the connection either way.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e("CommonUtil", e.toString());
			return null;
		}
	}
}
