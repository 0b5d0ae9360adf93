/*
 * Formats and parses dates with SimpleDateFormat objects built fresh on each call in the China
 * locale, so no formatter is shared between calls or threads. Today's date and this week's dates
 * come out as yyyy-MM-dd strings, the time of day and a date come out as plain integers that
 * compare in order, and date-times become epoch seconds.
 */
package com.lorbelix.newdjgtx.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 日期工具，日期格式统一为 yyyy-MM-dd。
 */
public class DateString {

	private static final String[] WEEK = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

	/** 今天，yyyy-MM-dd */
	public String getStringDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	}

	/** 现在的时刻，HHmmss 形式的整数，如 09:30:15 为 93015 */
	public int getTime() {
		return Integer.parseInt(new SimpleDateFormat("HHmmss", Locale.CHINA).format(new Date()));
	}

	/** yyyy-MM-dd 转为 yyyyMMdd 形式的整数，用于比较日期 */
	public int getTime(String date) {
		// Keeps only the first ten characters, so a trailing time part is dropped; input shorter
		// than ten characters throws, e.g. "yyyy-MM-dd HH:mm" becomes the eight digits yyyyMMdd.
		return Integer.parseInt(date.trim().substring(0, 10).replace("-", ""));
	}

	/** "yyyy-MM-dd HH:mm" 或 "yyyy-MM-dd HH:mm:ss" 转为秒，无法解析时返回 0 */
	public static long getSeconds(String dateTime) {
		String s = dateTime.trim();
		// "yyyy-MM-dd HH:mm" is exactly 16 characters, so anything longer is taken to carry
		// seconds.
		String pattern = s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(s).getTime() / 1000;
		} catch (Exception e) {
			Log.e("DateString", e.toString());
			return 0;
		}
	}

	/** 本周周一到周日，每项有 "week"（周几）和 "date"（yyyy-MM-dd） */
	public ArrayList<Map<String, String>> dateToWeek() {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Calendar c = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7; adding 5 mod 7 gives days since Monday,
		// e.g. Monday 2 gives 0 and Sunday 1 gives 6, so stepping back lands on this week's
		// Monday.
		int dayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		c.add(Calendar.DAY_OF_MONTH, -dayOfWeek);
		for (int i = 0; i < 7; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("week", WEEK[i]);
			map.put("date", format.format(c.getTime()));
			list.add(map);
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return list;
	}

	/** 赛事日期的 week（1-7 表示周一到周日）转为"周几"，其它值原样返回 */
	public String getWeekName(String week) {
		if (week != null && week.matches("[1-7]")) {
			// E.g. "3" maps to WEEK[2], the third name.
			return WEEK[Integer.parseInt(week) - 1];
		}
		return week;
	}
}
