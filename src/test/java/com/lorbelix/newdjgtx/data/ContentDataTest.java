/*
 * Checks each content type the screens load against the stub server's data files. Requests are
 * built, fetched and parsed the way the screens build, fetch and parse them. The first test
 * compares each reply's beans with values read from those files or with fixed expectations. The
 * second test drives the Presenter and CacheDBUtil through a hot-keyword load and then a search,
 * and checks that the search went into the cache. Each bean cast assumes the parser constant
 * passed to load matches the content type.
 */
package com.lorbelix.newdjgtx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.TestServer;
import com.lorbelix.newdjgtx.activity.SearchActivity;
import com.lorbelix.newdjgtx.bean.GameBean;
import com.lorbelix.newdjgtx.bean.GameInfosBean;
import com.lorbelix.newdjgtx.bean.GamingBean;
import com.lorbelix.newdjgtx.bean.IconsBean;
import com.lorbelix.newdjgtx.bean.MatchDateBean;
import com.lorbelix.newdjgtx.bean.MatchListBean;
import com.lorbelix.newdjgtx.bean.PhotoDetailBean;
import com.lorbelix.newdjgtx.bean.PushGameBean;
import com.lorbelix.newdjgtx.bean.RecommendBean;
import com.lorbelix.newdjgtx.bean.TVBean;
import com.lorbelix.newdjgtx.bean.VersionBean;
import com.lorbelix.newdjgtx.bean.VideoInfoBean;
import com.lorbelix.newdjgtx.bean.VideoListBean;
import com.lorbelix.newdjgtx.bean.VideoModuleBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.Network;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content the screens load, through the app's URL builder, network, parser, cache and Presenter. */
@RunWith(RobolectricTestRunner.class)
public class ContentDataTest {
	static {
		// A static initializer runs before the instance fields below, so the server and its
		// gtv.server property exist before the Presenter is first taken.
		TestServer.start();
	}

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Presenter p = Presenter.sharePresenter();
	private final JsonParser jp = JsonParser.getJsonParserInterface();

	/** What a screen's load does: the request URL, the reply, the beans. */
	static List<?> load(String type, String id, String needType, int parser) {
		Context ctx = RuntimeEnvironment.getApplication();
		// The type, id and needType go unchanged to setNetWorkUrl, the built URL to a GET, and the
		// reply to the parser chosen by the constant.
		return JsonParser.getJsonParserInterface().ParseJsonString(parser,
				Network.getResponseForGet(Presenter.sharePresenter().setNetWorkUrl(ctx, type, id, needType), ctx));
	}

	@Test
	public void eachContentTypeComesBackAsBeansFromTheServerData() throws Exception {
		// Most expectations are read from the same files the stub server serves, so they follow
		// edits to the data; the literal counts and ids below do not.
		JSONObject videos = new JSONObject(TestServer.read("videos.json")), games = new JSONObject(TestServer.read("games.json"));
		JSONArray vs = videos.getJSONArray("videos");
		VideoModuleBean module = (VideoModuleBean) load("video_module", null, null, JsonParser.MODULE).get(0);
		assertEquals(videos.getJSONArray("modules").getJSONObject(0).getString("name"), module.getName());
		// Fixed count: the first module must list exactly 8 videos, whatever videos.json holds.
		assertEquals(8, module.getVideoList().size());
		// The third focus_pic bean (index 2) must carry id "101".
		assertEquals("101", ((RecommendBean) load("focus_pic", null, null, JsonParser.RECOMMEND).get(2)).getId());
		List<?> album = load("video_list", "1", "id_type", JsonParser.ALBUM);
		assertEquals(10, album.size());
		assertEquals(vs.getJSONObject(0).getString("title"), ((VideoListBean) album.get(0)).getTitle());
		// Tag 101's search results must hold at least four entries, the fourth with id "10".
		assertEquals("10", ((VideoListBean) load("tag_search", "101", "id", JsonParser.ALBUM).get(3)).getId());
		int found = 0;
		for (int i = 0; i < vs.length(); i++)
			found += vs.getJSONObject(i).getString("title").contains("英雄联盟") ? 1 : 0;
		assertEquals(found, load("video_search", "英雄联盟", "keyword", JsonParser.ALBUM).size());
		VideoInfoBean info = (VideoInfoBean) load("video_info", "1", "id", JsonParser.VIDEOINFO).get(0);
		assertEquals(vs.getJSONObject(0).getString("content"), info.getContent());
		assertEquals(4, info.getBeanlist().size());
		assertEquals(new JSONArray(TestServer.read("search_hot.json")).length(), load("search_hot", null, null, JsonParser.KEYWORD).size());
		// Today's live list: the expected count comes from the weekdays array keyed by ISO day
		// number, e.g. "1" on a Monday and "7" on a Sunday.
		TVBean tv = (TVBean) load("live_list", LocalDate.now().toString(), "date", JsonParser.TV).get(0);
		assertEquals(new JSONObject(TestServer.read("live.json")).getJSONObject("weekdays")
				.getJSONArray(String.valueOf(LocalDate.now().getDayOfWeek().getValue())).length(), tv.getTvLiveBean().size());
		assertEquals("人气主播", ((IconsBean) load("emcee_module", null, null, JsonParser.ICONS).get(0)).getTitle());
		// The emcee needs at least three icon strings, and the third must end in ".png".
		assertTrue(((PhotoDetailBean) load("emcee_info", "11", "id", JsonParser.PHOTODETAIL).get(0)).getIcons()[2].endsWith(".png"));
		assertTrue(TestServer.read("gaming.json").contains(((GamingBean) load("gaming", null, null, JsonParser.GAMING).get(0)).getName_game()));
		assertEquals(games.getJSONArray("push").length(),
				((GameBean) load("Ggame", null, null, JsonParser.GAMECENTER).get(0)).getPushGame().size());
		List<?> all = load("game_list", null, null, JsonParser.GAMELIST);
		assertEquals(games.getJSONArray("games").length(), all.size());
		assertEquals(((PushGameBean) all.get(0)).getName(),
				((GameInfosBean) load("game_info", "1", "id", JsonParser.GAMEINFO).get(0)).getGameinfo().getName());
		MatchDateBean day = (MatchDateBean) load("match_date", null, null, JsonParser.MATCHDATE).get(0);
		assertEquals(day.getDate(), ((MatchListBean) load("match_list", day.getDate(), "date", JsonParser.MATCHLIST).get(0)).getDate());
		// The update check uses ResConstant.updateandroid as its URL directly, without
		// setNetWorkUrl.
		VersionBean update = (VersionBean) jp.ParseJsonString(JsonParser.SETTING, Network.getResponseForGet(ResConstant.updateandroid, ctx)).get(0);
		assertEquals(new JSONObject(TestServer.read("update.json")).getString("version"), update.getVersion());
	}

	@Test
	public void aSearchFetchedAfterAnUpdateIsStoredInTheCache() {
		// The search screen first loads the hot keywords (a new version), then the user searches.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).get();
		String hot = p.setNetWorkUrl(search, "search_hot", null, null);
		ResConstant.isUpdate = p.isUpdate(search, new CacheDBUtil(search), ResConstant.updateinterface, hot);
		p.SelectAction(search, 1, "", "keyword");
		// A search for "nothing" yields no beans.
		assertEquals(0, p.SelectAction(search, 1, "nothing", "").size());
		// Yet the cache holds one row for that search's URL, so even an empty result is stored.
		assertEquals(1, new CacheDBUtil(ctx).SelectItemNum(p.setNetWorkUrl(search, "video_search", "nothing", "keyword")));
	}
}
