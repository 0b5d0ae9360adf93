// Stand-in for Vitamio's logging helper (io.vov.vitamio.utils.Log). This stand-in writes the
// message and its arguments to android.util.Log.
package io.vov.vitamio.utils;

public class Log {
	private static final String TAG = "Vitamio";

	public static void e(String msg, Object... args) {
		StringBuilder sb = new StringBuilder(String.valueOf(msg));
		for (Object arg : args) {
			sb.append(' ').append(arg);
		}
		android.util.Log.e(TAG, sb.toString());
	}
}
