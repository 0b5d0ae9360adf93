// Stand-in for the ad servers' client: the SDK's own ad list and the "RLM" ad server. Both are
// plain GETs to the stub server's /sdk/ad routes (base from the gtv.server property); with no ad
// in the stub's data the answer carries none.
package unnamed;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdRequester {

	static String base() {
		return System.getProperty("gtv.server", "http://127.0.0.1:8080");
	}

	/** The RLM server's floating ad for a channel; null when the server gave no answer. */
	public static JSONObject requestFloatingAd(String channelId, AdConfig config) throws AdException, JSONException {
		return request("/sdk/ad/rlm/floating?channelId=" + channelId);
	}

	/** The RLM server's loading ad for a channel; null when the server gave no answer. */
	public static JSONObject requestLoadingAd(String channelId, AdConfig config) throws AdException, JSONException {
		return request("/sdk/ad/rlm/loading?channelId=" + channelId);
	}

	/** The SDK's ad list (sources per channel type and the stored ads). */
	public static JSONObject requestAdList() throws AdException, JSONException {
		return request("/sdk/ad/list");
	}

	private static JSONObject request(String path) throws AdException, JSONException {
		int[] code = new int[1];
		byte[] body = AdConfig.get(base() + path, code);
		if (code[0] == -1) {
			return null;
		}
		if (code[0] != 200 || body.length == 0) {
			throw new AdException("HTTP " + code[0]);
		}
		try {
			return new JSONObject(new String(body, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new AdException(e.getMessage());
		}
	}
}
