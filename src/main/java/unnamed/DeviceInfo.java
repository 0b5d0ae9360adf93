package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import galmevel.MediaPlay.GalmevelEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Device and app facts for the analytics events. Values that cannot be read are "none".
 */
public final class DeviceInfo {

	public static String getUserId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "none";
	}

	/** "wifi", "mobile" or another type name; "none" when offline. */
	public static String getNetwork(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null || info.getTypeName() == null ? "none" : info.getTypeName().toLowerCase();
	}

	/** The access point: the mobile APN, or the network type name. */
	public static String getAccessPoint(Context context) {
		NetworkInfo info = activeNetwork(context);
		String extra = info == null ? null : info.getExtraInfo();
		return extra != null && extra.length() > 0 ? extra : getNetwork(context);
	}

	private static NetworkInfo activeNetwork(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getDeviceId();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Compares the app version with the one stored at the last start ("CurrentVersion" in
	 * "GalmevelAnalytics"). On a change the old one becomes "PreviousVersion". The first start
	 * is no change.
	 */
	public static boolean isVersionChanged(Context context) {
		String version;
		try {
			version = getAppVersion(context);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences("GalmevelAnalytics", 0);
		String current = prefs.getString("CurrentVersion", null);
		if (version == null || version.equals(current)) {
			return false;
		}
		SharedPreferences.Editor e = prefs.edit();
		if (current != null) {
			e.putString("PreviousVersion", current);
		}
		e.putString("CurrentVersion", version).commit();
		return current != null;
	}

	public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
		return packageInfo(context).versionName;
	}

	private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	/** The last known network location as "latitude,longitude". */
	public static String getLocation() {
		Context context = GalmevelEnvironment.getStatsContext();
		try {
			LocationManager lm = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location l = lm == null ? null : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			return l == null ? "none" : l.getLatitude() + "," + l.getLongitude();
		} catch (RuntimeException e) {
			return "none";
		}
	}

	/** The store the app was installed from. */
	public static String getMarketId(Context context) {
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		return installer != null ? installer : "none";
	}

	/** The host's token for the SDK. */
	public static String getAppKey() {
		galmevel.types.SDKConf conf = GalmevelEnvironment.getSdkConf();
		return conf != null && conf.mAppToken != null ? conf.mAppToken : "none";
	}

	/** When the app was first installed, "yyyy-MM-dd HH:mm:ss". */
	public static String getFirstTime(Context context) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(packageInfo(context).firstInstallTime));
		} catch (PackageManager.NameNotFoundException e) {
			return "none";
		}
	}
}
