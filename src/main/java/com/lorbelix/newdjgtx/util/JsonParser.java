/*
 * Fetches JSON over HTTP GET and turns JSON responses into lists of bean objects. Static helpers
 * request a URL with an Apache HttpClient, read the body as UTF-8 text and wrap it in a JSONObject
 * or JSONArray. The instance method ParseJsonString then picks a private parser from an int type
 * code and returns a List<?> of beans. Most parsers read a "data" member and copy each element's
 * named string fields into a bean constructor; on a parse error most return null, while jsonTVInfo
 * and jsonIconInfo return what they had built. One shared instance comes from
 * getJsonParserInterface, and jsonGameInfo writes its broadcast result into a field on that
 * instance.
 */
package com.lorbelix.newdjgtx.util;

import com.lorbelix.newdjgtx.bean.BroadcastBean;
import com.lorbelix.newdjgtx.bean.EmceeBean;
import com.lorbelix.newdjgtx.bean.FocusPicBean;
import com.lorbelix.newdjgtx.bean.GameBean;
import com.lorbelix.newdjgtx.bean.GameInfoBean;
import com.lorbelix.newdjgtx.bean.GameInfosBean;
import com.lorbelix.newdjgtx.bean.GamingBean;
import com.lorbelix.newdjgtx.bean.IconsBean;
import com.lorbelix.newdjgtx.bean.KeyWordBean;
import com.lorbelix.newdjgtx.bean.MatchDateBean;
import com.lorbelix.newdjgtx.bean.MatchListBean;
import com.lorbelix.newdjgtx.bean.MyGuessBean;
import com.lorbelix.newdjgtx.bean.MyGuessInfoBean;
import com.lorbelix.newdjgtx.bean.MyOrderBean;
import com.lorbelix.newdjgtx.bean.PhotoDetailBean;
import com.lorbelix.newdjgtx.bean.PresenterTypeBean;
import com.lorbelix.newdjgtx.bean.PushGameBean;
import com.lorbelix.newdjgtx.bean.RecommendBean;
import com.lorbelix.newdjgtx.bean.TVBean;
import com.lorbelix.newdjgtx.bean.TVLiveBean;
import com.lorbelix.newdjgtx.bean.VersionBean;
import com.lorbelix.newdjgtx.bean.VideoInfoBean;
import com.lorbelix.newdjgtx.bean.VideoListBean;
import com.lorbelix.newdjgtx.bean.VideoModuleBean;
import com.lorbelix.newdjgtx.bean.VideoSearchBean;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser
{
    /**
     * Type codes passed to ParseJsonString. Only COMPERETYPE is handled by the JSONArray overload.
     * TV, ICONS, VIDEOINFO, ALBUM, PHOTODETAIL, RECOMMEND, GAMECENTER, GAMEINFO, GAMELIST,
     * SETTING, MODULE, KEYWORD, GAMING, MATCHDATE, MATCHLIST, MYGUESS and MYORDER are handled by
     * the JSONObject overload. Any other code, such as CHAMPION, makes either overload return
     * null.
     */
    public static final int CHAMPION = 0x1;
    public static final int ITEM = 0x2;
    public static final int ABILITY = 0x3;
    public static final int SKILL = 0x4;
    public static final int RUNES = 0x5;
    public static final int TV = 0x6;
    public static final int HEROTYPE = 0x7;
    public static final int STARTEGY = 0x8;
    public static final int MASTERY = 0x9;
    public static final int HEROVIDEO = 0xa;
    public static final int COMPERETYPE = 0xb;
    public static final int ITEMLIST = 0xc;
    public static final int VIDEOINFO = 0xd;
    public static final int ICONS = 0xe;
    public static final int VIDEOTYPE = 0xf;
    public static final int COMPEREDEATIL = 0x10;
    public static final int ALBUM = 0x11;
    public static final int PHOTODETAIL = 0x12;
    public static final int RECOMMEND = 0x13;
    public static final int GAMECENTER = 0x14;
    public static final int GAMEINFO = 0x15;
    public static final int GAMELIST = 0x16;
    public static final int SETTING = 0x17;
    public static final int MODULE = 0x18;
    public static final int ALBUMITEM = 0x19;
    public static final int KEYWORD = 0x1a;
    public static final int GAMING = 0x1b;
    public static final int MATCHDATE = 0x1c;
    public static final int MATCHLIST = 0x1d;
    public static final int MYGUESS = 0x1e;
    public static final int MYORDER = 0x1f;

    private static final String JSON = "{\"id\":1 , \"base\":{\"name\":\"牛头人酋长\" , \"Attack\":3 , \"spells\":7 , \"health\":4 , \"difficulty\":8},"
        + "\"skill\":[{\"id\":1 , \"name\":\"技能1\" , \"key\":\"e1\"} , {\"id\":2 , \"name\":\"技能2\" , \"key\":\"e2\"} , "
        + "{\"id\":3 , \"name\":\"技能3\" , \"key\":\"e3\"} , {\"id\":4 , \"name\":\"技能4\" , \"key\":\"e4\"} , "
        + "{\"id\":5 , \"name\":\"技能5\" , \"key\":\"e5\"} , {\"id\":6 , \"name\":\"技能6\" , \"key\":\"e6\"} , "
        + "{\"id\":7 , \"name\":\"技能7\" , \"key\":\"e7\"} , {\"id\":8 , \"name\":\"技能8\" , \"key\":\"e8\"} , "
        + "{\"id\":9 , \"name\":\"技能9\" , \"key\":\"e9\"} , {\"id\":10 , \"name\":\"技能10\" , \"key\":\"e10\"}],"
        + "\"equip\": [{\"name\":\"出门装1\" , \"depict\":\"出描述1\" , \"item\":[{\"id\":11 , \"name\":\"出装1\" , "
        + "\"num\":311 , \"profile\":\"出装描述1\"} , {\"id\":22 , \"name\":\"出装2\" , \"num\":322 , \"profile\":\"出装描述2\"}]} ,"
        + "{\"name\":\"前期装1\" , \"depict\":\"前描述1\" , \"item\":[{\"id\":11 , \"name\":\"前装1\" , "
        + "\"num\":411 , \"profile\":\"前装描述1\"} , {\"id\":22 , \"name\":\"前装2\" , \"num\":422 , \"profile\":\"前装描述2\"}]}]}";
    private static final String JSONSkill = "{\"id\":11, \"base\":{\"name\":\"牛头人酋长\" , \"Attack\":3 , \"spells\":7 , \"health\":4 , \"difficulty\":8},"
        + "\"skill\":[{\"id\":123123,\"name\":\"技能一\",\"profile\":\"技能描述一二三\",\"cd\":\"冷却时间一\",\"range\":\"技能射程一\",\"cost\":\"技能耗蓝一\"}]}";

    private static final String JSONPresenter =
        "{\"presenter\":[{\"name\":\"DC\",\"icon\":\"http://xxx.xxx.xxx/icon_124.jpg\",\"url\":\"http://xxx.xxx.xxx/dc.html\",\"details\":[\"中文昵称\",\"拼音名\",\"英文名\",\"真实姓名\"]}]}";
    /**
     * Shared instance, created on the first call to getJsonParserInterface and reused by every
     * later call.
     */
    private static JsonParser jsonParser = null;
    /**
     * Written by each run of jsonGameInfo that reaches the broadcast step. It lives on the shared
     * instance, so it keeps the last broadcast parsed until the next such run replaces it.
     */
    private BroadcastBean broadcastBean;

    /**
     * Creates the instance on the first call only. Every later call returns that same object, so
     * the broadcastBean field is shared by all callers.
     */
    public static JsonParser getJsonParserInterface()
    {
        if (jsonParser == null)
        {
            jsonParser = new JsonParser();
        }
        return jsonParser;
    }

    /**
     * Routes a parsed response to the parser that matches the type code and passes on that
     * parser's result unchanged. For example, ParseJsonString(MATCHLIST, obj) returns
     * jsonMatchList(obj), a list of MatchListBean. A code with no case, such as COMPERETYPE,
     * leaves list as null. The element type depends on the code, so the caller must cast the
     * elements to the bean type it expects.
     */
    public List<?> ParseJsonString(int type, JSONObject jj)
    {
        List<?> list = null;
        switch (type)
        {
            case TV:
                list = jsonTVInfo(jj);
                break;
            case ICONS:
                list = jsonIconInfo(jj);
                break;
            case VIDEOINFO:
                list = jsonVideoInfo(jj);
                break;
            case ALBUM:
                list = jsonAlbumList(jj);

                break;
            case PHOTODETAIL:
                list = jsonPhotoDetailInfo(jj);
                break;
            case RECOMMEND:
                list = jsonRecommendInfo(jj);
                break;
            case GAMECENTER:
                list = jsonGameCenterInfo(jj);
                break;
            case GAMEINFO:
                list = jsonGameInfo(jj);
                break;
            case GAMELIST:
                list = jsonGameListInfo(jj);
                break;
            case SETTING:
                list = jsonUpdate(jj);
                break;
            case MODULE:
                list = jsonVideoModule(jj);
                break;
            case KEYWORD:
                list = jsonKeyword(jj);
                break;
            case GAMING:
                list = jsonGaming(jj);
                break;
            case MATCHDATE:
                list = jsonMatchDate(jj);
                break;
            case MATCHLIST:
                list = jsonMatchList(jj);
                break;
            case MYGUESS:
                list = jsonMyGuess(jj);
                break;
            case MYORDER:
                list = jsonMyOrder(jj);
                break;
        }
        return list;
    }

    /**
     * Overload for responses whose top level is an array. Only COMPERETYPE (0xb) is routed. Any
     * other code returns null, including codes that the JSONObject overload accepts, such as TV.
     */
    public List<?> ParseJsonString(int type, JSONArray jList)
    {
        List<?> list = null;
        switch (type)
        {
            case COMPERETYPE:
                list = jsonComperetype(jList);
                break;
        }
        return list;
    }

    /**
     * Expects {"data":[...]} where each element has id, title, pic, datetime, time_char, click and
     * video. It builds one VideoListBean per element in array order, so an empty data array gives
     * an empty list. A missing key or a wrong member type throws inside the loop.
     */
    private List<?> jsonAlbumList(JSONObject jList)
    {
        List<VideoListBean> list = new ArrayList<VideoListBean>();
        try
        {
            JSONObject jj = jList;
            JSONArray mJeson = jj.getJSONArray("data");
            for (int i = 0; i < mJeson.length(); i++)
            {
                JSONObject object = mJeson.getJSONObject(i);
                String id = object.getString("id");
                String title = object.getString("title");
                String pic = object.getString("pic");
                String datetime = object.getString("datetime");
                String time_char = object.getString("time_char");
                String click = object.getString("click");
                String video = object.getString("video");
                list.add(new VideoListBean(id, title, pic, datetime, time_char, click, video));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Partial results are discarded, so the caller gets null instead of a shortened list
            // whenever any element fails.
            list = null;
        }
        return list;
    }

    /**
     * Each element of the "data" array becomes a RecommendBean. The bean's id comes from the
     * "id_data" key and its image from "image", not from keys named id or img. One bad element
     * makes the whole result null.
     */
    private List<?> jsonRecommendInfo(JSONObject jList)
    {
        List<RecommendBean> list = new ArrayList<RecommendBean>();
        try
        {
            JSONObject jj = jList;
            JSONArray mJeson = jj.getJSONArray("data");
            for (int i = 0; i < mJeson.length(); i++)
            {
                JSONObject object = mJeson.getJSONObject(i);
                String title = object.getString("title");
                String id = object.getString("id_data");
                String img = object.getString("image");
                String video = object.getString("video");
                String type = object.getString("type");
                list.add(new RecommendBean(title, id, img, video, type));
            }
        }
        catch (Exception e)
        {
            Log.e("----->", e.toString());
            list = null;
        }
        return list;
    }

    /**
     * Each "data" element is a module with id, name, id_type and a nested "video" array. The
     * nested items use the same seven fields as jsonAlbumList. The inner list is filled before the
     * module bean is added, so a failure in any inner item nulls the whole result, not just that
     * module.
     */
    private List<?> jsonVideoModule(JSONObject jList)
    {
        List<VideoModuleBean> list = new ArrayList<VideoModuleBean>();
        try
        {
            JSONObject jj = jList;
            JSONArray mJeson = jj.getJSONArray("data");
            for (int i = 0; i < mJeson.length(); i++)
            {
                JSONObject object = mJeson.getJSONObject(i);
                String id = object.getString("id");
                String name = object.getString("name");
                String type = object.getString("id_type");
                JSONArray vListArray = object.getJSONArray("video");
                List<VideoListBean> videoListBean = new ArrayList<VideoListBean>();
                for (int j = 0; j < vListArray.length(); j++)
                {
                    JSONObject vListObject = vListArray.getJSONObject(j);
                    String data = vListObject.getString("id");
                    String title = vListObject.getString("title");
                    String pic = vListObject.getString("pic");
                    String datetime = vListObject.getString("datetime");
                    String time_char = vListObject.getString("time_char");
                    String click = vListObject.getString("click");
                    String mvideo = vListObject.getString("video");
                    videoListBean.add(new VideoListBean(data, title, pic, datetime, time_char, click, mvideo));
                }
                list.add(new VideoModuleBean(id, name, type, videoListBean));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Here "data" is an object holding start, end and a "list" array, so the result holds at most
     * one TVBean. The bean is added as the last step, so any exception leaves the list empty
     * rather than null. Callers must therefore test for emptiness, not for null.
     */
    private List<TVBean> jsonTVInfo(JSONObject jj)
    {
        List<TVBean> list = new ArrayList<TVBean>();
        JSONObject mJeson = jj;
        try
        {
            // The "data" object is looked up again for each of the three reads. If it is missing,
            // the first lookup throws and the later lines never run.
            String start = mJeson.getJSONObject("data").getString("start");
            String end = mJeson.getJSONObject("data").getString("end");
            JSONArray dateList = mJeson.getJSONObject("data").getJSONArray("list");
            List<TVLiveBean> tvlist = new ArrayList<TVLiveBean>();
            for (int i = 0; i < dateList.length(); i++)
            {
                JSONObject date = dateList.getJSONObject(i);
                String title = date.getString("title");
                String time = date.getString("time");
                String singleDate = date.getString("date");
                tvlist.add(new TVLiveBean(title, time, singleDate));
            }
            list.add(new TVBean(start, end, tvlist));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return list;
        }
        return list;
    }

    /**
     * The top-level array is the data itself; there is no "data" wrapper. Each element needs id,
     * title, icon and name. Only JSONException is caught, so any other exception, such as one from
     * a null argument, reaches the caller instead of producing null.
     */
    private List<?> jsonComperetype(JSONArray jj)
    {
        List<PresenterTypeBean> list = new ArrayList<PresenterTypeBean>();
        JSONArray mJeson = jj;
        try
        {
            for (int i = 0; i < mJeson.length(); i++)
            {
                JSONObject date = mJeson.getJSONObject(i);
                String id = date.getString("id");
                String title = date.getString("title");
                String icon = date.getString("icon");
                String name = date.getString("name");
                list.add(new PresenterTypeBean(id, title, icon, name));
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Each "data" element is a group with a title and an "emcee" array of id, name and image
     * entries. A group is added only after its whole emcee array has parsed, so a failure inside a
     * group drops that group and every group after it.
     */
    private List<?> jsonIconInfo(JSONObject jj)
    {
        List<IconsBean> list = new ArrayList<IconsBean>();
        try
        {
            JSONObject mJeson = jj;
            JSONArray jsonList = mJeson.getJSONArray("data");
            for (int i = 0; i < jsonList.length(); i++)
            {
                JSONObject bean = jsonList.getJSONObject(i);
                String title = bean.getString("title");
                JSONArray emceeList = bean.getJSONArray("emcee");
                List<EmceeBean> emceebeanlist = new ArrayList<EmceeBean>();
                for (int j = 0; j < emceeList.length(); j++)
                {
                    JSONObject emcee = emceeList.getJSONObject(j);
                    String id = emcee.getString("id");
                    String name = emcee.getString("name");
                    String image = emcee.getString("image");
                    emceebeanlist.add(new EmceeBean(id, name, image));
                }
                list.add(new IconsBean(title, emceebeanlist));
            }
        }
        catch (Exception e)
        {
            // Keeps whatever groups were parsed before the error
            Log.e("----->", e.toString());
        }
        return list;
    }

    /**
     * Each "data" element supplies three image URLs, packed into a String[] in the fixed order
     * raw, small, big. Consumers read them by position, index 0 to 2. Failures are not logged; the
     * method simply returns null.
     */
    private List<?> jsonPhotoDetailInfo(JSONObject jj)
    {
        List<PhotoDetailBean> list = new ArrayList<PhotoDetailBean>();
        try
        {
            JSONObject mJson = jj;
            JSONArray iconList = mJson.getJSONArray("data");
            for (int i = 0; i < iconList.length(); i++)
            {
                JSONObject urlList = iconList.getJSONObject(i);
                String raw = urlList.getString("raw");
                String small = urlList.getString("small");
                String big = urlList.getString("big");
                String[] icons = {raw, small, big};
                list.add(new PhotoDetailBean(icons));
            }
        }
        catch (Exception e)
        {
            list = null;
        }
        return list;
    }

    /**
     * Reads search results straight from a top-level array. Each element needs seven string
     * fields: id, title, content, datetime, icon, url and hot. Any failing element makes the
     * result null.
     */
    private List<?> jsonSearchVideoInfo(JSONArray jList)
    {
        List<VideoSearchBean> list = new ArrayList<VideoSearchBean>();
        JSONArray mJeson = jList;
        try
        {
            for (int i = 0; i < mJeson.length(); i++)
            {
                JSONObject bean = mJeson.getJSONObject(i);
                String id = bean.getString("id");
                String title = bean.getString("title");
                String content = bean.getString("content");
                String datetime = bean.getString("datetime");
                String icon = bean.getString("icon");
                String url = bean.getString("url");
                String hot = bean.getString("hot");
                list.add(new VideoSearchBean(id, title, content, datetime, icon, url, hot));
            }
        }
        catch (Exception e)
        {
            Log.e("----->", e.toString());
            list = null;
        }
        return list;
    }
    /**
     * Only the "name" of each "data" element is kept, one KeyWordBean per element. A failure
     * returns null without logging.
     */
    private List<?> jsonKeyword(JSONObject jj)
    {
        List<KeyWordBean> list = new ArrayList<KeyWordBean>();
        try
        {
            JSONObject mJson = jj;
            JSONArray kWordList = mJson.getJSONArray("data");
            for (int i = 0; i < kWordList.length(); i++)
            {
                JSONObject bean = kWordList.getJSONObject(i);
                String name = bean.getString("name");
                list.add(new KeyWordBean(name));
            }

        }
        catch (Exception e)
        {
            list = null;
        }
        return list;
    }

    /**
     * "data" is an object whose "relation" array holds related videos with the usual seven fields,
     * plus a "content" string. Both are combined into a single VideoInfoBean. A missing relation
     * or content key makes the whole result null.
     */
    private List<?> jsonVideoInfo(JSONObject jList)
    {
        List<VideoInfoBean> list = new ArrayList<VideoInfoBean>();
        try
        {
            JSONObject mJeson = jList;
            JSONArray beanlist = mJeson.getJSONObject("data").getJSONArray("relation");
            String content = mJeson.getJSONObject("data").getString("content");
            List<VideoListBean> vlist = new ArrayList<VideoListBean>();
            for (int i = 0; i < beanlist.length(); i++)
            {
                JSONObject bean = beanlist.getJSONObject(i);
                String id = bean.getString("id");
                String title = bean.getString("title");
                String pic = bean.getString("pic");
                String datetime = bean.getString("datetime");
                String time_char = bean.getString("time_char");
                String click = bean.getString("click");
                String video = bean.getString("video");
                vlist.add(new VideoListBean(id, title, pic, datetime, time_char, click, video));
            }
            list.add(new VideoInfoBean(vlist, content));
        }
        catch (Exception e)
        {
            Log.e("----->", e.toString());
            list = null;
        }
        return list;
    }

    /**
     * Combines two arrays under "data": "focus_pic", with the id taken from id_game, and
     * "push_game", read through getPushGame. They go into one GameBean. A JSONException from
     * getPushGame is caught here, so either array failing yields null.
     */
    private List<?> jsonGameCenterInfo(JSONObject jList)
    {
        List<GameBean> list = new ArrayList<GameBean>();
        try
        {
            JSONObject mJeson = jList;
            JSONArray piclist = mJeson.getJSONObject("data").getJSONArray("focus_pic");
            List<FocusPicBean> flist = new ArrayList<FocusPicBean>();
            for (int i = 0; i < piclist.length(); i++)
            {
                JSONObject bean = piclist.getJSONObject(i);
                String id = bean.getString("id_game");
                String title = bean.getString("title");
                String image = bean.getString("img");
                flist.add(new FocusPicBean(id, title, image));
            }
            List<PushGameBean> plist = getPushGame(mJeson);
            list.add(new GameBean(flist, plist));
        }
        catch (Exception e)
        {
            Log.e("----->", e.toString());
            list = null;
        }
        return list;
    }

    /**
     * Reads data.push_game into PushGameBean objects with nine string fields. It declares
     * JSONException instead of catching it, so jsonGameCenterInfo and jsonGameInfo each decide how
     * a failure ends. Both of those callers therefore require push_game to be present.
     */
    private List<PushGameBean> getPushGame(JSONObject mJeson) throws JSONException
    {
        JSONArray gamelist = mJeson.getJSONObject("data").getJSONArray("push_game");
        List<PushGameBean> plist = new ArrayList<PushGameBean>();
        for (int i = 0; i < gamelist.length(); i++)
        {
            JSONObject bean = gamelist.getJSONObject(i);
            String id = bean.getString("id_game");
            String bigImg = bean.getString("big_img");
            String smallImg = bean.getString("small_img");
            String name = bean.getString("name");
            String ename = bean.getString("e_name");
            String type = bean.getString("type");
            String size = bean.getString("size");
            String author = bean.getString("author");
            String download = bean.getString("download");
            plist.add(new PushGameBean(id, bigImg, smallImg, name, ename, type, size, author, download));
        }
        return plist;
    }

    /**
     * Same nine fields and bean as getPushGame, but read from a top-level "data" array instead of
     * data.push_game.
     */
    private List<?> jsonGameListInfo(JSONObject jList)
    {
        List<PushGameBean> list = new ArrayList<PushGameBean>();
        try
        {
            JSONObject mJeson = jList;
            JSONArray gamelist = mJeson.getJSONArray("data");
            for (int i = 0; i < gamelist.length(); i++)
            {
                JSONObject bean = gamelist.getJSONObject(i);
                String id = bean.getString("id_game");
                String bigImg = bean.getString("big_img");
                String smallImg = bean.getString("small_img");
                String name = bean.getString("name");
                String ename = bean.getString("e_name");
                String type = bean.getString("type");
                String size = bean.getString("size");
                String author = bean.getString("author");
                String download = bean.getString("download");
                list.add(new PushGameBean(id, bigImg, smallImg, name, ename, type, size, author, download));
            }
        }
        catch (Exception e)
        {
            Log.e("----->", e.toString());
            list = null;
        }
        return list;
    }

    /**
     * "data" is a single object, not an array, so the result is either one GamingBean built from
     * eleven string fields or null. The key spelled "daate" must match the response exactly.
     */
    private List<?> jsonGaming(JSONObject jList)
    {
        List<GamingBean> list = new ArrayList<GamingBean>();
        JSONObject mJeson = jList;
        try
        {
            JSONObject bean = mJeson.getJSONObject("data");
            String thedate = bean.getString("thedate");
            String daate = bean.getString("daate");
            String start_time = bean.getString("start_time");
            String end_time = bean.getString("end_time");
            String timesign = bean.getString("timesign");
            String name_game = bean.getString("name_game");
            String name_emcee1 = bean.getString("name_emcee1");
            String name_emcee2 = bean.getString("name_emcee2");
            String img_emcee1 = bean.getString("img_emcee1");
            String img_emcee2 = bean.getString("img_emcee2");
            String content = bean.getString("content");
            list.add(new GamingBean(thedate, daate, start_time, end_time, timesign, name_game, name_emcee1, name_emcee2, img_emcee1, img_emcee2, content));
        }
        catch (Exception e)
        {
            Log.e("----->", e.toString());
            list = null;
        }
        return list;
    }

    /**
     * Builds one GameInfosBean from three parts: data.gameInfo with thirteen string fields and a
     * set_img string array, data.broadcast, and data.push_game. The set_img array is copied into a
     * String[] of the same length, so an empty array gives a zero-length array. Each entry is
     * logged as it is copied.
     */
    private List<?> jsonGameInfo(JSONObject jList)
    {
        List<GameInfosBean> list = new ArrayList<GameInfosBean>();
        try
        {
            JSONObject mJeson = jList;
            JSONObject gameinfo = mJeson.getJSONObject("data").getJSONObject("gameInfo");
            String id = gameinfo.getString("id_game");
            String bigImg = gameinfo.getString("big_img");
            String smallImg = gameinfo.getString("small_img");
            String name = gameinfo.getString("name");
            String ename = gameinfo.getString("e_name");
            String type = gameinfo.getString("type");
            String size = gameinfo.getString("size");
            String download = gameinfo.getString("download");
            String language = gameinfo.getString("language");
            String version = gameinfo.getString("version");
            String comment = gameinfo.getString("comment");
            String author = gameinfo.getString("author");
            String system = gameinfo.getString("system");
            JSONArray setimgs = gameinfo.getJSONArray("set_img");
            String[] setimg = new String[setimgs.length()];
            for (int i = 0; i < setimgs.length(); i++)
            {
                setimg[i] = setimgs.getString(i);
                Log.e("tag", "setimg[i] = " + setimg[i]);
                Log.e("tag", "setimgs = " + setimgs);
            }
            GameInfoBean infobean = new GameInfoBean(id, bigImg, smallImg, name, ename, type, size, download, language, version, comment, author, system, setimg);
            // The broadcast key must exist and hold an object. If it is missing, getJSONObject
            // throws and the whole result becomes null; only an empty object takes the blank
            // branch.
            JSONObject data = mJeson.getJSONObject("data");
            // An empty broadcast object yields a blank bean
            if (data.getJSONObject("broadcast").length() > 0)
            {
                JSONObject broadcast = mJeson.getJSONObject("data").getJSONObject("broadcast");
                String title = broadcast.getString("title");
                String content = broadcast.getString("content");
                String datetime = broadcast.getString("datetime");
                // The result goes into the instance field, not a local variable. If getPushGame
                // fails afterwards, the field still holds this broadcast even though the method
                // returns null.
                broadcastBean = new BroadcastBean(title, content, datetime);
            }
            else
            {
                broadcastBean = new BroadcastBean("", "", "");
            }

            List<PushGameBean> plist = getPushGame(mJeson);
            list.add(new GameInfosBean(infobean, broadcastBean, plist));
        }
        catch (Exception e)
        {
            Log.e("----->", e.toString());
            list = null;
        }
        return list;
    }

    /**
     * Each "data" element gives a date and a week string, kept in array order as MatchDateBean
     * objects.
     */
    private List<?> jsonMatchDate(JSONObject jList)
    {
        List<MatchDateBean> list = new ArrayList<MatchDateBean>();
        try
        {
            JSONObject mJeson = jList;
            JSONArray datelist = mJeson.getJSONArray("data");
            for (int i = 0; i < datelist.length(); i++)
            {
                JSONObject bean = datelist.getJSONObject(i);
                String date = bean.getString("date");
                String week = bean.getString("week");
                list.add(new MatchDateBean(date, week));
            }
        }
        catch (Exception e)
        {
            Log.e("----->", e.toString());
            list = null;
        }
        return list;
    }

    /**
     * Each "data" element carries twelve string fields plus a nested "rate" object. The rate is
     * flattened into a String[] in the order count, team1, team2, so consumers read rate[0] as
     * count. A missing rate object nulls the whole list.
     */
    private List<?> jsonMatchList(JSONObject jList)
    {
        List<MatchListBean> list = new ArrayList<MatchListBean>();
        try
        {
            JSONObject mJeson = jList;
            JSONArray datelist = mJeson.getJSONArray("data");
            for (int i = 0; i < datelist.length(); i++)
            {
                JSONObject bean = datelist.getJSONObject(i);
                String id = bean.getString("id");
                String team_1_score = bean.getString("team_1_score");
                String team_2_score = bean.getString("team_2_score");
                String date = bean.getString("date");
                String time = bean.getString("time");
                String over = bean.getString("over");
                String jc = bean.getString("jc");
                String result = bean.getString("result");
                String team1name = bean.getString("team1name");
                String team2name = bean.getString("team2name");
                String team1pic = bean.getString("team1pic");
                String team2pic = bean.getString("team2pic");
                JSONObject ratelist = bean.getJSONObject("rate");
                String count = ratelist.getString("count");
                String team1 = ratelist.getString("team1");
                String team2 = ratelist.getString("team2");
                String[] rate = {count, team1, team2};
                list.add(new MatchListBean(id, team_1_score, team_2_score, date, time, over, jc, result, team1name, team2name, team1pic, team2pic, rate));
            }
        }
        catch (Exception e)
        {
            Log.e("----->", e.toString());
            list = null;
        }
        return list;
    }

    /**
     * "data" is one object holding the summary fields correct, error, order and head_pic, plus a
     * "jcinfo" array of per-match entries with nine fields each. The result holds exactly one
     * MyGuessBean, or is null if any part fails.
     */
    private List<?> jsonMyGuess(JSONObject jList)
    {
        List<MyGuessBean> list = new ArrayList<MyGuessBean>();
        try
        {
            JSONObject mJeson = jList;
            JSONObject bean = mJeson.getJSONObject("data");
            String correct = bean.getString("correct");
            String error = bean.getString("error");
            String order = bean.getString("order");
            String header = bean.getString("head_pic");
            List<MyGuessInfoBean> jcinfo = new ArrayList<MyGuessInfoBean>();
            JSONArray jcinfolist = bean.getJSONArray("jcinfo");
            for (int i = 0; i < jcinfolist.length(); i++)
            {
                JSONObject info = jcinfolist.getJSONObject(i);
                String uResult = info.getString("uResult");
                String datetime = info.getString("datetime");
                String id = info.getString("id");
                String date = info.getString("date");
                String time = info.getString("time");
                String over = info.getString("over");
                String mResult = info.getString("mResult");
                String team1name = info.getString("team1name");
                String team2name = info.getString("team2name");
                jcinfo.add(new MyGuessInfoBean(uResult, datetime, id, date, time, over, mResult, team1name, team2name));
            }

            list.add(new MyGuessBean(correct, error, order, header, jcinfo));
        }
        catch (Exception e)
        {
            Log.e("----->", e.toString());
            list = null;
        }

        return list;
    }

    /**
     * The fields are read as correct, error, account, head_pic, but the constructor takes account
     * first. The argument order must match MyOrderBean, not the order of the reads.
     */
    private List<?> jsonMyOrder(JSONObject jList)
    {
        List<MyOrderBean> list = new ArrayList<MyOrderBean>();
        try
        {
            JSONObject mJeson = jList;
            JSONArray orderlist = mJeson.getJSONArray("data");
            for (int i = 0; i < orderlist.length(); i++)
            {
                JSONObject bean = orderlist.getJSONObject(i);
                String correct = bean.getString("correct");
                String error = bean.getString("error");
                String account = bean.getString("account");
                String head_pic = bean.getString("head_pic");
                list.add(new MyOrderBean(account, correct, error, head_pic));
            }
        }
        catch (Exception e)
        {
            Log.e("----->", e.toString());
            list = null;
        }
        return list;
    }

    /**
     * Unlike the other parsers, this one reads its nine fields from the top level of the object,
     * with no "data" wrapper. The VersionBean constructor takes version and url before id, which
     * differs from the order of the reads.
     */
    private List<?> jsonUpdate(JSONObject jj)
    {
        List<VersionBean> list = new ArrayList<VersionBean>();
        JSONObject mJson = jj;
        try
        {
            String id = mJson.getString("id");
            String version = mJson.getString("version");
            String type_system = mJson.getString("type_system");
            String status = mJson.getString("status");
            String url = mJson.getString("url");
            String size = mJson.getString("size");
            String date = mJson.getString("date");
            String upcontent = mJson.getString("upcontent");
            String dlcontent = mJson.getString("dlcontent");
            list.add(new VersionBean(version, url, id, type_system, status, size, date, upcontent, dlcontent));
        }
        catch (Exception e)
        {
            Log.e("----->", e.toString());
            list = null;
        }
        return list;
    }

    /**
     * Fetches the body and parses it as an object. A body that is empty, an array or truncated
     * makes the JSONObject constructor throw JSONException to the caller.
     */
    public static JSONObject getJSON(String url) throws JSONException, Exception
    {
        String returnedResultsString = getRequest(url);
        return new JSONObject(returnedResultsString);
    }

    /**
     * Same fetch as getJSON, but the body must be a JSON array, for example for the COMPERETYPE
     * overload of ParseJsonString.
     */
    public static JSONArray getJSONArray(String url) throws JSONException, Exception
    {
        String returnedResultsString = getRequest(url);
        return new JSONArray(returnedResultsString);
    }

    /**
     * Builds a new DefaultHttpClient with default parameters on every call, so no connection state
     * is kept between requests.
     */
    protected static String getRequest(String url) throws Exception
    {
        DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
        return getRequest(url, httpClient);
    }

    /**
     * Runs a GET request and returns the body text for any status code. The status code is read
     * but does not change the result, so a non-JSON error body fails later in JSON parsing. Any
     * exception is rethrown wrapped in a plain Exception. The abort in finally runs on both the
     * success and failure paths, after the body has been read.
     */
    protected static String getRequest(String url, DefaultHttpClient httpClient) throws Exception
    {
        String stringResponse = null;
        HttpGet getMethod = new HttpGet(url);
        HttpResponse httpResponse;
        try
        {
            httpResponse = httpClient.execute(getMethod);
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            HttpEntity httpEntity = httpResponse.getEntity();
            stringResponse = retrieveInputStream(httpEntity);
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
        finally
        {
            getMethod.abort();
        }
        return stringResponse;
    }

    /**
     * Sizes both the StringBuffer and the read buffer from the entity's declared length, cast to
     * int. For example, a Content-Length of 2048 gives 2048-char chunks. The loop stops when read
     * returns 0 or less, so a declared length of 0 makes every read ask for zero chars, and the
     * method returns an empty string without reading anything.
     */
    protected static String retrieveInputStream(HttpEntity httpEntity)
    {
        int length = (int) httpEntity.getContentLength();
        // Unknown content length: fall back to a default buffer size
        if (length < 0)
        {
            length = 10000;
        }
        StringBuffer stringBuffer = new StringBuffer(length);
        try
        {
            InputStreamReader inputStreamReader = new InputStreamReader(httpEntity.getContent(), "UTF-8");
            char[] charArray = new char[length];
            int count;
            while ((count = inputStreamReader.read(charArray, 0, length)) > 0)
            {
                stringBuffer.append(charArray, 0, count);
            }
        }
        catch (IllegalStateException ex)
        {
        }
        catch (IOException ex)
        {
        }

        // IllegalStateException and IOException are swallowed above, so a failed read returns
        // whatever text was collected, possibly empty. The error then shows up as a JSONException
        // in the caller's parse.
        return stringBuffer.toString();
    }

    /**
     * Parses the first JSON value in the string and casts it to JSONObject. A parse error is
     * caught and returns null. If the string holds an array or a bare value, the cast throws
     * ClassCastException, which is not caught here and reaches the caller.
     */
    public JSONObject getJsonObjectForString(String content)
    {
        JSONObject object = null;
        try
        {
            object = (JSONObject) new JSONTokener(content).nextValue();
        }
        catch (JSONException e)
        {
            Log.e("----->", "有字符串转换成JsonObject时出错了");
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Mirror of getJsonObjectForString for arrays. It catches every Exception, so malformed text
     * and a value that is not an array, such as an object, both return null.
     */
    public JSONArray getJsonArrayForString(String content)
    {
        JSONArray array = null;
        try
        {
            array = (JSONArray) new JSONTokener(content).nextValue();
        }
        catch (Exception e)
        {
            Log.e("----->", "有字符串转换成JsonArray时出错了");
            e.printStackTrace();
        }
        return array;
    }

}
