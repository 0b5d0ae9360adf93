// Stand-in for Baidu Mobile Statistics (mobstat) StatService, an analytics client. This stand-in
// sends nothing: it logs each call, with only the members the app calls.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	private static final String TAG = "StatService";

	public static void setAppKey(String key) {
		Log.i(TAG, "setAppKey " + key);
	}

	public static void setAppChannel(String channel) {
		Log.i(TAG, "setAppChannel " + channel);
	}

	public static void setOn(Context context, int exceptionType) {
		Log.i(TAG, "setOn " + exceptionType);
	}

	public static void setLogSenderDelayed(int seconds) {
		Log.i(TAG, "setLogSenderDelayed " + seconds);
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval, boolean onlyWifi) {
		Log.i(TAG, "setSendLogStrategy " + strategy + " " + interval + " " + onlyWifi);
	}

	public static void setSessionTimeOut(int seconds) {
		Log.i(TAG, "setSessionTimeOut " + seconds);
	}

	public static void onEvent(Context context, String eventId, String label, int count) {
		Log.i(TAG, "onEvent " + eventId + " " + label + " " + count);
	}
}
