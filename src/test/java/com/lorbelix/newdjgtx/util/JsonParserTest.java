/*
 * Checks JsonParser.ParseJsonString, which takes a response-type code and a JSONObject and returns
 * a list of beans. The first test feeds one minimal response per type and reads fields back
 * through the getters; the second pins down how missing keys, missing data and unknown codes come
 * back: as null or as an empty list. Test JSON is written with single quotes, and the parse helper
 * turns them into double quotes before building the JSONObject.
 */
package com.lorbelix.newdjgtx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorbelix.newdjgtx.bean.EmceeBean;
import com.lorbelix.newdjgtx.bean.GameBean;
import com.lorbelix.newdjgtx.bean.GameInfosBean;
import com.lorbelix.newdjgtx.bean.GamingBean;
import com.lorbelix.newdjgtx.bean.IconsBean;
import com.lorbelix.newdjgtx.bean.KeyWordBean;
import com.lorbelix.newdjgtx.bean.MatchDateBean;
import com.lorbelix.newdjgtx.bean.MatchListBean;
import com.lorbelix.newdjgtx.bean.MyGuessBean;
import com.lorbelix.newdjgtx.bean.MyOrderBean;
import com.lorbelix.newdjgtx.bean.PhotoDetailBean;
import com.lorbelix.newdjgtx.bean.PushGameBean;
import com.lorbelix.newdjgtx.bean.RecommendBean;
import com.lorbelix.newdjgtx.bean.TVBean;
import com.lorbelix.newdjgtx.bean.VersionBean;
import com.lorbelix.newdjgtx.bean.VideoInfoBean;
import com.lorbelix.newdjgtx.bean.VideoListBean;
import com.lorbelix.newdjgtx.bean.VideoModuleBean;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

	/**
	 * One video entry reused inside album, module and video-info responses, so every nested video
	 * list is parsed from the same fields.
	 */
	private static final String VID = "{'id':'7','title':'决赛','pic':'p.png','datetime':'2014-05-06 12:00:00','time_char':'03:20','click':'9','video':'v.mp4'}";
	/**
	 * One game entry reused by the game-center, game-list and game-info responses.
	 */
	private static final String GAME = "{'id_game':'3','big_img':'b','small_img':'s','name':'英雄','e_name':'com.hero','type':'动作','size':'2M','author':'甲','download':'h.apk'}";

	private final JsonParser parser = JsonParser.getJsonParserInterface();

	private List<?> parse(int type, String json) throws Exception {
		// Every apostrophe becomes a double quote, so test values cannot contain an apostrophe.
		return parser.ParseJsonString(type, new JSONObject(json.replace('\'', '"')));
	}

	@Test
	public void eachResponseTypeBecomesItsBeans() throws Exception {
		VideoListBean v = (VideoListBean) parse(JsonParser.ALBUM, "{'data':[" + VID + "]}").get(0);
		assertEquals("决赛|03:20|v.mp4", v.getTitle() + "|" + v.getTimechar() + "|" + v.getVideo());
		// The expected "1热门hot7" is id "1", name "热门", id_type "hot" read back by getType, and the
		// nested video's id "7".
		VideoModuleBean m = (VideoModuleBean) parse(JsonParser.MODULE, "{'data':[{'id':'1','name':'热门','id_type':'hot','video':[" + VID + "]}]}").get(0);
		assertEquals("1热门hot7", m.getId() + m.getName() + m.getType() + m.getVideoList().get(0).getId());
		// id_data is read back by getId and image by getImg, giving "焦点"+"5"+"i"+"v"+"1".
		RecommendBean r = (RecommendBean) parse(JsonParser.RECOMMEND, "{'data':[{'title':'焦点','id_data':'5','image':'i','video':'v','type':'1'}]}").get(0);
		assertEquals("焦点5iv1", r.getTitle() + r.getId() + r.getImg() + r.getVideo() + r.getType());
		// For this type "data" is an object, not an array; content keeps its HTML as is and
		// "relation" becomes the bean list.
		VideoInfoBean info = (VideoInfoBean) parse(JsonParser.VIDEOINFO, "{'data':{'content':'<b>简介</b>','relation':[" + VID + "]}}").get(0);
		assertEquals("<b>简介</b>", info.getContent());
		assertEquals("7", info.getBeanlist().get(0).getId());
		assertEquals("王者", ((KeyWordBean) parse(JsonParser.KEYWORD, "{'data':[{'name':'王者'}]}").get(0)).getName());
		TVBean tv = (TVBean) parse(JsonParser.TV, "{'data':{'start':'s','end':'e','list':[{'title':'早间','time':'08:00:00','date':'2014-05-06'}]}}").get(0);
		assertEquals("早间", tv.getTvLiveBean().get(0).getTitle());
		IconsBean icons = (IconsBean) parse(JsonParser.ICONS, "{'data':[{'title':'女主播','emcee':[{'id':'4','name':'小美','image':'m'}]}]}").get(0);
		assertEquals("女主播", icons.getTitle());
		assertEquals("小美", ((EmceeBean) icons.getEmcee().get(0)).getName());
		// getIcons returns raw, small and big in that order, hence "rsb".
		PhotoDetailBean photo = (PhotoDetailBean) parse(JsonParser.PHOTODETAIL, "{'data':[{'raw':'r','small':'s','big':'b'}]}").get(0);
		assertEquals("rsb", photo.getIcons()[0] + photo.getIcons()[1] + photo.getIcons()[2]);
		// "daate" is the key exactly as this response type is fed; only name_game and content are
		// checked, giving "fk".
		GamingBean gaming = (GamingBean) parse(JsonParser.GAMING, "{'data':{'thedate':'a','daate':'b','start_time':'c','end_time':'d','timesign':'e','name_game':'f','name_emcee1':'g','name_emcee2':'h','img_emcee1':'i','img_emcee2':'j','content':'k'}}").get(0);
		assertEquals("fk", gaming.getName_game() + gaming.getContent());
		GameBean center = (GameBean) parse(JsonParser.GAMECENTER, "{'data':{'focus_pic':[{'id_game':'3','title':'t','img':'i'}],'push_game':[" + GAME + "]}}").get(0);
		assertEquals("3i", center.getFocusPic().get(0).getId() + center.getFocusPic().get(0).getImage());
		PushGameBean game = (PushGameBean) parse(JsonParser.GAMELIST, "{'data':[" + GAME + "]}").get(0);
		// Name, e_name, small_img, big_img and download concatenate to
		// "英雄"+"com.hero"+"s"+"b"+"h.apk".
		assertEquals("英雄com.herosbh.apk", game.getName() + game.getEname() + game.getSmallImg() + game.getBigImg() + game.getDownload());
		// An empty "broadcast" object still yields a bean, whose title is the empty string rather
		// than null, and set_img becomes a two-element array.
		GameInfosBean detail = (GameInfosBean) parse(JsonParser.GAMEINFO, "{'data':{'gameInfo':{'id_game':'3','big_img':'b','small_img':'s','name':'n','e_name':'e','type':'t','size':'z','download':'d','language':'l','version':'v','comment':'c','author':'a','system':'y','set_img':['x1','x2']},'broadcast':{},'push_game':[" + GAME + "]}}").get(0);
		assertEquals(2, detail.getGameinfo().getSetimg().length);
		assertEquals("", detail.getBroadcast().getTitle());
		assertEquals(1, detail.getGamelist().size());
		MatchDateBean date = (MatchDateBean) parse(JsonParser.MATCHDATE, "{'data':[{'date':'2014-05-06','week':'2'}]}").get(0);
		assertEquals("2014-05-062", date.getDate() + date.getWeek());
		// The nested "rate" object becomes a string array in the order count, team1, team2.
		MatchListBean match = (MatchListBean) parse(JsonParser.MATCHLIST, "{'data':[{'id':'1','team_1_score':'2','team_2_score':'0','date':'d','time':'t','over':'1','jc':'0','result':'1','team1name':'甲','team2name':'乙','team1pic':'p1','team2pic':'p2','rate':{'count':'10','team1':'0.6','team2':'0.4'}}]}").get(0);
		assertEquals("10|0.6|0.4", String.join("|", match.getRate()));
		// head_pic is read back by getHeader: "3"+"1"+"2"+"h" gives "312h".
		MyGuessBean mine = (MyGuessBean) parse(JsonParser.MYGUESS, "{'data':{'correct':'3','error':'1','order':'2','head_pic':'h','jcinfo':[{'uResult':'1','datetime':'dt','id':'9','date':'d','time':'t','over':'1','mResult':'-1','team1name':'甲','team2name':'乙'}]}}").get(0);
		assertEquals("312h", mine.getCorrect() + mine.getError() + mine.getOrder() + mine.getHeader());
		// uResult "1" and mResult "-1" stay strings, so they join to "1-1".
		assertEquals("1-1", mine.getJcinfo().get(0).getuResult() + mine.getJcinfo().get(0).getmResult());
		MyOrderBean order = (MyOrderBean) parse(JsonParser.MYORDER, "{'data':[{'correct':'5','error':'2','account':'玩家','head_pic':'h'}]}").get(0);
		assertEquals("玩家52h", order.getAccount() + order.getCorrect() + order.getError() + order.getHead_pic());
		// SETTING is the one type read without a "data" wrapper; its keys sit at the top level.
		VersionBean version = (VersionBean) parse(JsonParser.SETTING, "{'id':'1','version':'2.0','type_system':'android','status':'1','url':'u.apk','size':'1M','date':'d','upcontent':'新','dlcontent':'x'}").get(0);
		assertEquals("2.0u.apk", version.getVersion() + version.getUrl());
	}

	@Test
	public void malformedResponsesAreRejectedAsTheCodeSays() throws Exception {
		// one entry without a key makes the whole list null, not a shorter list
		assertNull(parse(JsonParser.ALBUM, "{'data':[" + VID + ",{'id':'8'}]}"));
		// A match entry with only an id lacks the other keys, so the whole result is null.
		assertNull(parse(JsonParser.MATCHLIST, "{'data':[{'id':'1'}]}"));
		// no "data" at all: the "no more pages" answer
		assertNull(parse(JsonParser.ALBUM, "{}"));
		// An empty "data" array gives an empty list, not null, unlike a missing "data".
		assertEquals(0, parse(JsonParser.ALBUM, "{'data':[]}").size());
		// the schedule parser gives an empty list instead of null
		assertTrue(parse(JsonParser.TV, "{'data':{'start':'s'}}").isEmpty());
		// the update is read from the top level, not from "data"
		assertNull(parse(JsonParser.SETTING, "{'data':{'version':'2.0'}}"));
		// a code without a parser
		assertNull(parse(JsonParser.CHAMPION, "{'data':[]}"));
	}
}
