package unnamed;

/**
 * Adds the channel id to an ad link, so the ad page knows which channel it was opened from.
 */
public final class UrlBuilder {
	public static String build(String url, int channelId) {
		if (url == null || url.length() == 0) {
			return url;
		}
		int hash = url.indexOf('#');
		String fragment = hash >= 0 ? url.substring(hash) : "";
		String base = hash >= 0 ? url.substring(0, hash) : url;
		String sep = base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
		return base + sep + "channelId=" + channelId + fragment;
	}
}
