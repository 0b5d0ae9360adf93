/*
 * Holds the server endpoints and the mutable static state that screens share: download queues and
 * task maps, column and presenter caches, guess data, and the logged-in user's fields. All
 * addresses are built once from SERVER when the class loads, so changing the system property
 * afterwards has no effect. The lists are CopyOnWriteArrayList, so iterating one while another
 * thread adds or removes entries does not throw. The maps are plain HashMaps with no
 * synchronization of their own.
 */
package com.lorbelix.newdjgtx;

import com.lorbelix.newdjgtx.bean.DownLoadBigBean;
import com.lorbelix.newdjgtx.bean.DownLoadGameBean;
import com.lorbelix.newdjgtx.bean.DownLoadMP4Bean;
import com.lorbelix.newdjgtx.bean.IconsBean;
import com.lorbelix.newdjgtx.bean.MyGuessBean;
import com.lorbelix.newdjgtx.bean.VideoModuleBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Server addresses and the state the screens share. Every address derives from the one setting
 * gtv.server (system property), read when this class loads.
 */
public class ResConstant {

	/**
	 * This is read once at class load; the default is used when the property is absent.
	 */
	private static final String SERVER = System.getProperty("gtv.server", "http://127.0.0.1:8080");

	/** 接口地址：页面类型直接接在后面 */
	public static String interfaceAddress = SERVER + "/api?type=";
	/** 内容数据版本号 */
	public static String updateinterface = SERVER + "/version";
	/** 竞猜数据版本号 */
	public static String updateguessinterface = SERVER + "/guessversion";
	public static String TimeURL = SERVER + "/time";
	public static String LoginURL = SERVER + "/login";
	public static String RegisterURL = SERVER + "/register";
	/** 软件更新 */
	public static String updateandroid = SERVER + "/updateandroid";
	public static String PUSH_V_URL = SERVER + "/push/version";
	public static String PUSH_URL = SERVER + "/push/item";

	/** 服务器上的最新软件版本 */
	public static String softwareVersion = null;
	/** 服务器数据比缓存新 */
	public static boolean isUpdate = false;

	/** 正在下载的视频 */
	public static List<String> listUrl = new CopyOnWriteArrayList<String>();
	/** 下载完成的视频 */
	public static List<String> hasDownListUrl = new CopyOnWriteArrayList<String>();
	/**
	 * mapTask and mp4Task are plain HashMaps, so callers that touch them from several threads must
	 * coordinate themselves.
	 */
	public static Map<String, DownLoadBigBean> mapTask = new HashMap<String, DownLoadBigBean>();
	public static Map<String, DownLoadMP4Bean> mp4Task = new HashMap<String, DownLoadMP4Bean>();
	/** 正在下载的游戏 */
	public static List<String> listgameUrl = new CopyOnWriteArrayList<String>();
	/** 下载完成的游戏 */
	public static List<String> ghasDownListUrl = new CopyOnWriteArrayList<String>();
	public static Map<String, DownLoadGameBean> gmapTask = new HashMap<String, DownLoadGameBean>();
	public static Map<String, String> currentGame = new HashMap<String, String>();
	public static Map<String, String> currentVideo = new HashMap<String, String>();

	/** 首页栏目，按id */
	public static Map<String, VideoModuleBean> listColumn = new HashMap<String, VideoModuleBean>();
	/**
	 * This stays null until a screen assigns it, so readers must check for null.
	 */
	public static IconsBean iconbean = null;
	/** 主持人分组，按标题 */
	public static Map<String, IconsBean> emceeList = new HashMap<String, IconsBean>();
	/** 用户竞猜信息，按token */
	public static Map<String, MyGuessBean> myguess = new HashMap<String, MyGuessBean>();

	/** 竞猜用户 */
	public static class User {
		/**
		 * The fields are static, so the process holds one user at a time. regStart and regEnd have
		 * no quantifier, so each matches exactly one character: isAccount("a", regStart) is true
		 * and isAccount("ab", regStart) is false. Callers therefore test only the first or last
		 * character against them.
		 */
		public static String ACCOUNT = "";
		public static String PASSWORD = "";
		public static String CONFIRM = "";
		public static String IP = "";
		/** 服务器时间（秒） */
		public static long TIME = 0;
		public static final String AID = "gtvandroid";
		public static final String SID = "gtv";
		/** 签名密钥，只参与MD5 */
		public static final String KEY = "gtvstubkey";
		/** 账号只能含中文、字母、数字和下划线 */
		public static String regAccount = "^[\\u4e00-\\u9fa5A-Za-z0-9_]+$";
		/** 以中文或字母开头 */
		public static String regStart = "^[\\u4e00-\\u9fa5A-Za-z]$";
		/** 以中文、字母或数字结尾 */
		public static String regEnd = "^[\\u4e00-\\u9fa5A-Za-z0-9]$";
	}
}
