// Stand-in for the sign-in service's provider client (one per provider type 1..5): OAuth through
// the stub server's /sdk/oauth pages (base from the gtv.server property). The authorize page
// redirects to the callback URL with a code, which fetchAccessToken exchanges for a token kept
// in AuthStateStore.
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Weibo {
	final int type;
	private String code;

	Weibo(int type) {
		this.type = type;
	}

	static String base() {
		return System.getProperty("gtv.server", "http://127.0.0.1:8080");
	}

	static String callbackUrl() {
		return base() + "/sdk/oauth/callback";
	}

	public boolean isLoggedIn() {
		return AuthStateStore.getInstance().getToken(type) != null;
	}

	public String getAuthorizeUrl() throws WeiboException {
		String url = base() + "/sdk/oauth/authorize?provider=" + type + "&redirect_uri=" + encode(callbackUrl());
		if (type == 5) {
			// This provider hands out a request token first.
			url += "&oauth_token=" + encode(request("/sdk/oauth/request_token?provider=" + type).optString("oauth_token"));
		}
		return url;
	}

	/**
	 * True when url is the redirect back from the authorize page; its code is kept for
	 * fetchAccessToken.
	 */
	public boolean handleCallbackUrl(String url) {
		if (url == null || !url.startsWith(callbackUrl())) {
			return false;
		}
		int i = url.indexOf("code=");
		if (i < 0) {
			return false;
		}
		int end = url.indexOf('&', i);
		code = url.substring(i + 5, end < 0 ? url.length() : end);
		return true;
	}

	public String fetchAccessToken() throws WeiboException {
		if (code == null) {
			throw new WeiboException("no authorization code");
		}
		JSONObject answer = request("/sdk/oauth/token?provider=" + type + "&code=" + encode(code));
		code = null;
		String token = answer.optString("access_token", null);
		if (token == null) {
			throw new WeiboException(answer.optString("error", "no token"));
		}
		AuthStateStore.getInstance().setToken(type, token);
		return token;
	}

	/**
	 * Posts text to the signed-in account.
	 */
	public void share(String text) throws WeiboException {
		String token = AuthStateStore.getInstance().getToken(type);
		if (token == null) {
			throw new WeiboException("not signed in");
		}
		JSONObject answer = request("/sdk/oauth/share?provider=" + type + "&access_token=" + encode(token) + "&status="
				+ encode(text == null ? "" : text));
		if (answer.has("error")) {
			throw new WeiboException(answer.optString("error"));
		}
	}

	static JSONObject request(String path) throws WeiboException {
		int[] status = new int[1];
		byte[] body = AdConfig.get(base() + path, status);
		if (status[0] == -1) {
			throw new WeiboException("sign-in server unreachable");
		}
		try {
			return new JSONObject(new String(body, "UTF-8"));
		} catch (JSONException e) {
			throw new WeiboException("HTTP " + status[0]);
		} catch (UnsupportedEncodingException e) {
			throw new WeiboException(e.getMessage());
		}
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
