/*
 * Writes error-level log lines; String.valueOf turns a null message into "null" before it reaches
 * the platform logger.
 */
package com.lorbelix.newdjgtx.util;

/**
 * 日志输出，消息可以为null
 */
public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
