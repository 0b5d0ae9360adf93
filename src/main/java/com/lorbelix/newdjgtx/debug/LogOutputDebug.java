/*
 * Forwards each level to android.util.Log. String.valueOf logs a null message as the text "null".
 */
package com.lorbelix.newdjgtx.debug;

import android.util.Log;

/**
 * 调试日志，转给 android.util.Log。
 */
public class LogOutputDebug {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
