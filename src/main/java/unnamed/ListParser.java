/*
 * Turns UTF-8 JSON bytes into Channel objects. As a side effect it fills tags with
 * RecommendTagItem objects, replacing the previous tags on each call.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a recommend list: {"channels":[{"id","cpId","name","type","imageUrl"}],
 * "tags":[{"id","imageUrl"}]}. The tags are kept in tags.
 */
public final class ListParser {
	public ArrayList tags;

	public ArrayList parse(byte[] content) {
		ArrayList list = new ArrayList();
		tags = new ArrayList();
		try {
			JSONObject root = new JSONObject(new String(content, "UTF-8"));
			JSONArray channels = root.optJSONArray("channels");
			// A missing "channels" or "tags" array is skipped, which gives an empty list rather
			// than null.
			for (int i = 0; channels != null && i < channels.length(); i++) {
				JSONObject o = channels.getJSONObject(i);
				Channel channel = new Channel();
				// id is read with getInt, so an entry without it throws and the whole parse
				// returns null. tags keeps whatever was added before the failure.
				channel.id = o.getInt("id");
				channel.cpId = o.optInt("cpId");
				channel.name = o.optString("name", null);
				channel.type = o.optInt("type");
				channel.imageUrl = o.optString("imageUrl", null);
				list.add(channel);
			}
			JSONArray tagArray = root.optJSONArray("tags");
			for (int i = 0; tagArray != null && i < tagArray.length(); i++) {
				JSONObject o = tagArray.getJSONObject(i);
				RecommendTagItem tag = new RecommendTagItem();
				tag.id = o.getInt("id");
				tag.imageUrl = o.optString("imageUrl", null);
				tags.add(tag);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
		return list;
	}
}
