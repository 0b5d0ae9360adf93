package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps and id prefixes for the stats sessions.
 */
public final class SessionIds {
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private SessionIds() {
	}

	/**
	 * The current time to the second, e.g. "20261216093000", used before a random number in ids.
	 */
	public static String prefix() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/**
	 * The current time, e.g. "2026-12-16 09:30:00".
	 */
	public static String now() {
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
	}

	/**
	 * Seconds from start to stop (both as now() gives them), as text; "0" if either is unreadable.
	 */
	public static String duration(String start, String stop) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(FORMAT, Locale.US);
			long ms = f.parse(stop).getTime() - f.parse(start).getTime();
			return String.valueOf(ms / 1000);
		} catch (ParseException e) {
			return "0";
		} catch (NullPointerException e) {
			return "0";
		}
	}
}
