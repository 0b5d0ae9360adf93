/*
 * Builds analytics records for app start and exit, named events, playback sessions and errors,
 * each as a map filled with shared device and session fields by addCommonParams. Every map is
 * turned into JSON, gzipped, passed through ByteEncoder and URL-encoded. It is then submitted to a
 * lazily created TaskQueue as a CsmUploadTask, stored in EventStore with status -2 for a later
 * upload, or, on exit, posted directly on a new thread. Open events and playbacks wait in eventMap
 * and playingEvents until endEvent or stopPlayback adds stop time and length to the same map, and
 * the referer field chains each record to the previous event name.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsTracker {
  public static final int ALLCHANNELLIST = 3;
  public static final int APPLICATION = 10;
  public static final int CHANNELLIST = 2;
  public static final int CHDETAIL = 13;
  public static final int EPG = 4;
  public static final int MYFAV = 6;
  public static final int MYRESERVE = 12;
  public static final int PAUSE = 3;
  public static final int PLAY = 1;
  public static final int PLAYINGALLCH = 10;
  public static final int PLAYINGFAV = 7;
  public static final int QUIT = 2;
  public static final int RECENTLY = 5;
  public static final int RECOMMENDED = 1;
  public static final int SEARCH = 8;
  public static final int SINAKANDIAN = 11;
  public static final int STOP = 2;
  public static final int VIDO = 20;
  /**
   * Static switch for every Log.i call here and in CsmUploadTask.
   */
  public static boolean debugEnabled = false;
  /**
   * Fallback appkey used when DeviceInfo.getAppKey returns null or "none"; shared by all
   * instances.
   */
  private static String appKey = "none";
  private WifiInfo wifiInfo = null;
  private String startTime;
  private String stopTime;
  private String duration;
  /**
   * Open events keyed by name; while a name is present, trackEvent and trackEventWithAttributes
   * ignore it, and endEvent removes it.
   */
  private HashMap eventMap;
  private String loginId;
  private WifiManager wifiManager = null;
  private String userId;
  private String network;
  private String resolution;
  private String imei;
  private String macAddress;
  private Context appContext;
  private TaskQueue csmQueue;
  private String startTimestamp = null;
  private String stopTimestamp = null;
  /**
   * Started playbacks keyed by URL; a second start with the same URL replaces the first map.
   */
  private ConcurrentHashMap playingEvents = new ConcurrentHashMap();
  /**
   * Loaded from preferences in the constructor; -1 means none stored, so the first nextDoid
   * returns "0".
   */
  int doidCounter = -1;
  private String appVersion;
  private String referer = "none";
  String videoFlag = null;
  /**
   * Base taken from the gtv.server system property when set; the encoded payload is appended after
   * data=.
   */
  String serverUrl = System.getProperty("gtv.server", "http://127.0.0.1:8080") + "/sdk/analytics?m=Api&a=saveAction&e=android&data=";
  /**
   * Not persisted, so each instance starts again at 0. Because addCommonParams increments it
   * before callers test playSeq != 1, the first record of an instance sees 1 and gets referer
   * "none".
   */
  public int playSeq = 0;
  EventStore eventStore = null;
  /**
   * Stays true until the first CsmUploadTask finishes its pass over stored unsent records.
   */
  boolean needSendUnsent = true;

  /**
   * Inner class, so subclasses must be created against a tracker instance; run just calls execute.
   */
  abstract class AnalyticsTask implements Runnable {
    @Override
    public void run() {
      execute();
    }

    abstract void execute();
  }

  /**
   * Package-visible route to the private encoder for CsmUploadTask.
   */
  static String encodeParams(HashMap params, String encode) {
    return buildUrlParams(params, encode);
  }

  /**
   * Always returns false; only the field change matters.
   */
  static boolean clearUnsentFlag(AnalyticsTracker tracker) {
    tracker.needSendUnsent = false;
    return false;
  }

  /**
   * Order matters: the stored doid is read before the version check, since that check's
   * addCommonParams call increments and saves it.
   */
  public AnalyticsTracker(Context context) {
    this.appContext = context;
    this.userId = DeviceInfo.getUserId(this.appContext);
    this.eventStore = EventStore.getInstance();
    this.eventStore.init(this.appContext);
    this.network = DeviceInfo.getNetwork(context);
    // Loads stored events and reads the Wi-Fi MAC address off the calling thread, so records built
    // right after construction may have a null mac, which toJsonString then drops.
    new Thread() {
      @Override
      public final void run() {
        if (AnalyticsTracker.this.eventStore != null) {
          AnalyticsTracker.this.eventStore.load();
        }
        AnalyticsTracker.this.wifiManager = (WifiManager) AnalyticsTracker.this.appContext.getSystemService("wifi");
        if (AnalyticsTracker.this.wifiManager != null) {
          AnalyticsTracker.this.wifiInfo = AnalyticsTracker.this.wifiManager.getConnectionInfo();
          if (AnalyticsTracker.this.wifiInfo != null) {
            AnalyticsTracker.this.macAddress = AnalyticsTracker.this.wifiInfo.getMacAddress();
          }
        }
      }
    }.start();
    this.resolution = DeviceInfo.getResolution(context);
    this.imei = DeviceInfo.getImei(context);
    this.doidCounter = context.getSharedPreferences("GalmevelAnalytics", 0).getInt("doid", -1);
    if (DeviceInfo.isVersionChanged(this.appContext)) {
      HashMap updateInfo = new HashMap();
      addCommonParams(updateInfo, this.appContext);
      SharedPreferences prefs = this.appContext.getSharedPreferences("GalmevelAnalytics", 0);
      updateInfo.put("ACTION_TYPE", "update");
      updateInfo.put("PreviousVersion", prefs.getString("PreviousVersion", ""));
      // Overwrites app_v because appVersion is still null here; it is assigned only after this
      // block.
      updateInfo.put("app_v", prefs.getString("CurrentVersion", ""));
      connectCsm(updateInfo);
    }
    // If the package is not found, appVersion stays null and app_v is left out of every record.
    try {
      this.appVersion = DeviceInfo.getAppVersion(context);
    } catch (PackageManager.NameNotFoundException e) {
    }
  }

  /**
   * Ends a session: sends an exit record straight to HttpReporter on a new thread, bypassing queue
   * and store, then closes the store, clears open events and resets loginId and startTime so the
   * next session gets a fresh login id.
   */
  public final void onExit() {
    HashMap params = new HashMap();
    addCommonParams(params, this.appContext);
    this.stopTime = SessionIds.now();
    if (this.startTime != null) {
      this.duration = SessionIds.duration(this.startTime, this.stopTime);
    }
    params.put("ACTION_TYPE", "exit");
    if (this.startTime != null) {
      params.put("STARTDT", this.startTime);
    }
    params.put("STOPDT", this.stopTime);
    params.put("referer", this.referer);
    params.put("length", this.duration);
    // Unlike addCommonParams, which may put a null imei that is later dropped, exit records always
    // carry an imei value.
    if (this.imei != null) {
      params.put("imei", this.imei);
    } else {
      params.put("imei", "none");
    }
    if (debugEnabled) {
      Log.i("AppAnalytics", "analyticApp");
    }
    final String data = buildUrlParams(params, "utf-8");
    new Thread() {
      @Override
      public final void run() {
        HttpReporter.send(data, AnalyticsTracker.this.serverUrl);
      }
    }.start();
    if (debugEnabled) {
      Log.i("AppAnalytics", "analytic s  release ");
    }
    this.eventStore.close();
    if (this.eventMap != null) {
      this.eventMap.clear();
    }
    this.loginId = null;
    this.startTime = null;
  }

  /**
   * One queue serves all tasks of this instance and is created on the first call; the return value
   * is always 0.
   */
  private int connectCsm(HashMap params) {
    if (debugEnabled) {
      Log.i("AppAnalytics", "connect_csm");
    }
    if (this.csmQueue == null) {
      this.csmQueue = new TaskQueue("analytics_csm");
    }
    this.csmQueue.submit(new CsmUploadTask(this, params));
    return 0;
  }

  /**
   * Does not send; stores the encoded record with status -2 under Play_ID followed by the login
   * id, e.g. Play_ID "3" and login id "ab7" give "3ab7".
   */
  private void sendEvent(HashMap eventParams) {
    final String loginId = ((String) eventParams.get("Play_ID")) + getLoginId();
    final String params = buildUrlParams(eventParams, "utf-8");
    this.eventStore.update(params, loginId, -2);
  }

  /**
   * JSON, then gzip plus ByteEncoder, then URL encoding with the given charset; returns null if
   * that charset is unsupported.
   */
  private static String buildUrlParams(HashMap params, String encode) {
    StringBuilder strParams = new StringBuilder();
    strParams.append(toJsonString(params));
    if (debugEnabled) {
      Log.i("AppAnalytics", "data :" + strParams.toString());
    }
    String result = gzipCompress(strParams.toString());
    String resultUrl = null;
    try {
      resultUrl = URLEncoder.encode(result, encode);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return resultUrl;
  }

  /**
   * Entries with a null key or value are skipped; keys must be Strings or the cast throws.
   */
  private static String toJsonString(HashMap params) {
    JSONObject jsonObject = new JSONObject();
    Iterator iter = params.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      if (!(entry.getKey() == null || entry.getValue() == null)) {
        try {
          jsonObject.put((String) entry.getKey(), entry.getValue());
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    return jsonObject.toString();
  }

  /**
   * close must come before toByteArray so the gzip trailer is written; on an IOException whatever
   * bytes were written are still encoded.
   */
  private static String gzipCompress(String string) {
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    try {
      GZIPOutputStream gzip = new GZIPOutputStream(bao);
      gzip.write(string.getBytes("UTF-8"));
      gzip.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return String.valueOf(ByteEncoder.encode(bao.toByteArray()));
  }

  /**
   * Sets the session start that onExit and reportCrash use to compute length.
   */
  public final void onAppStart() {
    this.startTime = SessionIds.now();
    HashMap params = new HashMap();
    addCommonParams(params, this.appContext);
    params.put("ACTION_TYPE", "applicationStart");
    connectCsm(params);
  }

  /**
   * Returns 0 to 9999 as unpadded text, e.g. "42".
   */
  private static String randomNumber() {
    int temp = new Random().nextInt(10000);
    StringBuffer buffer = new StringBuffer();
    buffer.append(temp);
    return buffer.toString();
  }

  /**
   * Created once per session and reused until onExit sets it back to null.
   */
  final String getLoginId() {
    if (this.loginId != null) {
      return this.loginId;
    }
    StringBuffer s = new StringBuffer();
    s.append(SessionIds.prefix() + randomNumber());
    this.loginId = s.toString();
    return this.loginId;
  }

  /**
   * Each call advances both Play_ID and doid and resets startTimestamp, so every record consumes
   * one of each. Null values put here, such as a missing imei or mac, vanish in toJsonString.
   */
  private void addCommonParams(HashMap eventParams, Context context) {
    this.startTimestamp = SessionIds.now();
    eventParams.put("STARTDT", this.startTimestamp.toString());
    eventParams.put("Play_ID", nextPlayId());
    eventParams.put("Access_Point", DeviceInfo.getAccessPoint(context));
    eventParams.put("Login_ID", getLoginId());
    eventParams.put("USERID", this.userId);
    eventParams.put("Operation_System", "Android");
    eventParams.put("os_version", Build.VERSION.RELEASE);
    eventParams.put("Device_Type", Build.MODEL);
    eventParams.put("Manufacturer", Build.BRAND);
    eventParams.put("imei", this.imei);
    eventParams.put("doid", nextDoid());
    eventParams.put("Resolution", this.resolution);
    eventParams.put("Network", this.network);
    eventParams.put("l", DeviceInfo.getLocation());
    eventParams.put("app_v", this.appVersion);
    eventParams.put("marketid", DeviceInfo.getMarketId(this.appContext));
    eventParams.put("mac", this.macAddress);
    String key = DeviceInfo.getAppKey();
    // A real key from DeviceInfo wins; otherwise the static appKey is used, with null turned into
    // "none".
    if (key == null || key.equals("none")) {
      if (appKey == null) {
        appKey = "none";
      }
      eventParams.put("appkey", appKey);
    } else {
      eventParams.put("appkey", key);
    }
    eventParams.put("ftime", DeviceInfo.getFirstTime(this.appContext));
  }

  /**
   * Persists every increment synchronously with commit, so numbering continues across restarts,
   * e.g. a stored 4 yields "5" and stores 5.
   */
  private String nextDoid() {
    this.doidCounter++;
    String newDoid = Integer.toString(this.doidCounter);
    SharedPreferences prefs = this.appContext.getSharedPreferences("GalmevelAnalytics", 0);
    int doid = this.doidCounter;
    SharedPreferences.Editor e = prefs.edit();
    e.putInt("doid", doid);
    e.commit();
    return newDoid;
  }

  private String nextPlayId() {
    this.playSeq++;
    return Integer.toString(this.playSeq);
  }

  /**
   * Only the start record is stored now; endEvent later sends the same map through the queue with
   * stop fields added.
   */
  public final void trackEvent(String eventName, String eventType) {
    if (this.eventMap == null) {
      this.eventMap = new HashMap();
    }
    if (this.eventMap.get(eventName) == null) {
      HashMap params = new HashMap();
      addCommonParams(params, this.appContext);
      params.put("ACTION_TYPE", eventType);
      params.put("EventId", eventName);
      if (this.playSeq != 1) {
        params.put("referer", this.referer);
      } else {
        params.put("referer", "none");
      }
      this.referer = eventName;
      this.eventMap.put(eventName, params);
      sendEvent(params);
    }
  }

  public final void trackEventWithAttributes(String eventName, String eventType, HashMap eventAttributes) {
    HashMap ev = new HashMap();
    if (this.eventMap == null) {
      this.eventMap = new HashMap();
    }
    if (this.eventMap.get(eventName) == null) {
      // For View events a new flag is written into the caller's map, so eventAttributes must not
      // be null here.
      if (eventType.equals("View")) {
        StringBuffer s = new StringBuffer();
        s.append(SessionIds.prefix() + randomNumber());
        this.videoFlag = s.toString();
        eventAttributes.put("video_flag", this.videoFlag);
      }
      String strAttributes = "none";
      if (eventAttributes != null) {
        strAttributes = toJsonString(eventAttributes);
      }
      addCommonParams(ev, this.appContext);
      ev.put("ACTION_TYPE", eventType);
      ev.put("EventId", eventName);
      ev.put("attribute", strAttributes);
      if (this.playSeq != 1) {
        ev.put("referer", this.referer);
      } else {
        ev.put("referer", "none");
      }
      this.referer = eventName;
      this.eventMap.put(eventName, ev);
      sendEvent(ev);
    }
  }

  /**
   * eventAttributes is written to before its null check, so it must not be null. The start record
   * goes to the queue at once and the map is kept for stopPlayback.
   */
  public final void startPlayback(HashMap eventAttributes, String url) {
    HashMap params = new HashMap();
    eventAttributes.put("video_flag", url);
    String strAttributes = "none";
    if (eventAttributes != null) {
      strAttributes = toJsonString(eventAttributes);
    }
    addCommonParams(params, this.appContext);
    params.put("ACTION_TYPE", "Custom_Event");
    params.put("EventId", "View");
    params.put("attribute", strAttributes);
    if (this.playSeq != 1) {
      params.put("referer", this.referer);
    } else {
      params.put("referer", "none");
    }
    this.referer = "View";
    this.playingEvents.put(url, params);
    connectCsm(params);
  }

  /**
   * Reuses the start map: STARTDT stays and length is measured from it, while Play_ID and doid get
   * new values and EventId becomes player_stop. An unknown URL sends nothing.
   */
  public final void stopPlayback(String url) {
    HashMap params = (HashMap) this.playingEvents.get(url);
    this.stopTimestamp = SessionIds.now();
    if (params != null) {
      String length = SessionIds.duration((String) params.get("STARTDT"), this.stopTimestamp.toString());
      if (this.stopTimestamp != null) {
        params.put("STOPDT", this.stopTimestamp.toString());
      }
      if (params.get("url") == null) {
        params.put("PRG_Content_Stopdt", "none");
      } else {
        params.put("PRG_Content_Stopdt", this.stopTimestamp);
      }
      params.put("EventId", "player_stop");
      params.put("length", length);
      params.put("Play_ID", nextPlayId());
      params.put("doid", nextDoid());
      params.put("video_flag", url);
      connectCsm(params);
    }
    this.playingEvents.remove(url);
  }

  /**
   * Null or empty names do nothing. The stored map is completed in place and submitted, then
   * removed from eventMap.
   */
  public final void endEvent(String eventName) {
    if (eventName != null && eventName.length() != 0 && !eventName.equals("")) {
      this.stopTimestamp = SessionIds.now();
      if (this.eventMap != null) {
        HashMap params = (HashMap) this.eventMap.get(eventName);
        if (params != null) {
          String length = SessionIds.duration((String) params.get("STARTDT"), this.stopTimestamp.toString());
          if (this.stopTimestamp != null) {
            params.put("STOPDT", this.stopTimestamp.toString());
          }
          if (params.get("url") == null) {
            params.put("PRG_Content_Stopdt", "none");
          } else {
            params.put("PRG_Content_Stopdt", this.stopTimestamp);
          }
          params.put("length", length);
          connectCsm(params);
        }
        this.eventMap.remove(eventName);
      }
    }
  }

  protected final void trackSimpleEvent(Context context, String eventName) {
    HashMap params = new HashMap();
    addCommonParams(params, context);
    params.put("EventId", eventName);
    params.put("referer", this.referer);
    params.put("ACTION_TYPE", "Custom_Event");
    this.referer = eventName;
    connectCsm(params);
  }

  /**
   * EventId and attribute are put before addCommonParams, which sets neither key, so both survive.
   */
  protected final void trackEventWithData(Context context, String eventName, HashMap eventVariableMap) {
    HashMap params = new HashMap();
    String strAttributes = "none";
    if (eventVariableMap != null) {
      strAttributes = toJsonString(eventVariableMap);
    }
    params.put("EventId", eventName);
    params.put("attribute", strAttributes);
    addCommonParams(params, context);
    params.put("EventId", eventName);
    params.put("referer", this.referer);
    params.put("ACTION_TYPE", "Custom_Event");
    this.referer = eventName;
    connectCsm(params);
  }

  /**
   * Stores the record with status -2 instead of queueing it, so it goes out only if a
   * CsmUploadTask later runs its unsent pass; length is measured from the session start when one
   * exists.
   */
  protected final void reportCrash(Context context, String message) {
    HashMap errorParams = new HashMap();
    addCommonParams(errorParams, context);
    this.stopTime = SessionIds.now();
    if (this.startTime != null) {
      this.duration = SessionIds.duration(this.startTime, this.stopTime);
    }
    errorParams.put("ACTION_TYPE", "crashInfo");
    errorParams.put("exceptionMessage", message);
    errorParams.put("STOPDT", this.stopTime);
    errorParams.put("referer", this.referer);
    errorParams.put("length", this.duration);
    this.eventStore.save(buildUrlParams(errorParams, "utf-8"), ((String) errorParams.get("Play_ID")) + getLoginId(), -2);
  }

  /**
   * Unlike reportCrash, queues the record at once and carries no STOPDT or length.
   */
  protected final void reportException(Context context, String message) {
    HashMap errorParams = new HashMap();
    addCommonParams(errorParams, context);
    errorParams.put("ACTION_TYPE", "crashInfo");
    errorParams.put("exceptionMessage", message);
    errorParams.put("referer", this.referer);
    connectCsm(errorParams);
  }

  /**
   * Static, so it affects records from every instance; null falls back to "none".
   */
  protected static void setAppKey(String key) {
    appKey = key;
  }
}
