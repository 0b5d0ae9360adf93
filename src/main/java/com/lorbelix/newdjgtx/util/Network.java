/*
 * Fetches JSON over HTTP: GETs go through JsonParser, and POSTs send form fields with Apache
 * DefaultHttpClient and parse the body as a JSON object. Every exception is caught and logged, so
 * callers test for null, or 0 from getVersion.
 */
package com.lorbelix.newdjgtx.util;

import android.content.Context;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络请求。每个方法在任何失败时都返回 null（版本号返回 0），不抛出受检异常。
 */
public class Network {

	public static JSONObject getResponseForGet(String url, Context context) {
		return getResponseForGet(url);
	}

	public static JSONObject getResponseForGet(String url) {
		try {
			return JsonParser.getJSON(url);
		} catch (Exception e) {
			Log.e("Network", "GET " + url + " : " + e);
			return null;
		}
	}

	public static JSONArray getResponseArrayForGet(String url, Context context) {
		try {
			return JsonParser.getJSONArray(url);
		} catch (Exception e) {
			Log.e("Network", "GET " + url + " : " + e);
			return null;
		}
	}

	public static JSONObject getResponseForPost(String url, List<NameValuePair> params, Context context) {
		HttpPost post = new HttpPost(url);
		try {
			// Form fields are URL-encoded as UTF-8.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = new DefaultHttpClient(new BasicHttpParams()).execute(post);
			return new JSONObject(JsonParser.retrieveInputStream(response.getEntity()));
		} catch (Exception e) {
			Log.e("Network", "POST " + url + " : " + e);
			return null;
		} finally {
			// abort in finally releases the connection whether the request and parsing succeeded
			// or not.
			post.abort();
		}
	}

	/** 服务器数据版本号，形如 {"version":N}；失败时返回 0 */
	public static int getVersion(String url, Context context) {
		JSONObject json = getResponseForGet(url);
		// optInt gives 0 when "version" is missing or not a number, the same value as a failed
		// request, so callers cannot tell the two apart.
		return json == null ? 0 : json.optInt("version", 0);
	}
}
