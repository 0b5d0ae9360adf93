package galmevel.MediaPlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import galmevel.types.SDKConf;

import java.lang.ref.WeakReference;

import unnamed.AdCache;
import unnamed.AdConfig;
import unnamed.Channel;
import unnamed.ChannelList;
import unnamed.ChannelLoader;
import unnamed.DrawableFileCache;
import unnamed.ResourceHelper;
import unnamed.SessionIds;
import unnamed.MediaPlayerProxy;

/**
 * The SDK's entry point and its process-wide state. The host calls setUp(context, conf) and then
 * startPlay(activity, identity). The single instance holds the play state: playing (one player
 * session at a time), count (plays left) and currentUrl (the audio stream playing, without its
 * query).
 */
public final class GalmevelEnvironment {

	/**
	 * Hooks the host may give the player screen. They are called on the UI thread.
	 */
	public interface LifecycleListener {
		void onCreate();

		void onStart();

		void onResume();

		void onPause();

		void onStop();

		void onRestart();

		void onDestroy();
	}

	public interface PendingListener {
		void onPendingBegin();

		void onPendingEnd();
	}

	public boolean playing;
	public int count;
	public String currentUrl;

	private static final GalmevelEnvironment instance = new GalmevelEnvironment();
	private static final ChannelList channelList = new ChannelList();

	private static Context context;
	private static SDKConf sdkConf;
	private static AdConfig networkManager;
	private static DrawableFileCache drawableCache;
	private static WeakReference player;
	private static String title;
	private static String referer;

	private static LifecycleListener lifecycleListener;
	private static VideoOnTouchEvent videoOnTouchEvent;
	private static View overlayView;
	private static MediaPlayerProxy.OnBufferListener bufferListener;
	private static PendingListener pendingListener;
	private static View videoPendingView;
	private static RelativeLayout.LayoutParams videoPendingLayoutParams;

	private GalmevelEnvironment() {
	}

	/**
	 * Stores the host's context and settings and builds the shared objects once. Safe to call on
	 * every play; does no network.
	 */
	public static synchronized void setUp(Context appContext, SDKConf conf) {
		if (conf != null)
			sdkConf = conf;
		Context app = appContext == null || appContext.getApplicationContext() == null ? appContext
				: appContext.getApplicationContext();
		if (app != null && app != context) {
			// A new application context: the shared objects are built again for it.
			context = app;
			drawableCache = null;
			ResourceHelper.init(context);
			referer = SessionIds.prefix();
		}
		ensureInitialized();
	}

	/**
	 * Builds what setUp has not built yet. Needs setUp to have given a context.
	 */
	public static synchronized void ensureInitialized() {
		if (sdkConf == null)
			sdkConf = new SDKConf();
		if (context == null)
			return;
		if (networkManager == null)
			networkManager = new AdConfig();
		if (drawableCache == null) {
			drawableCache = new DrawableFileCache(context);
			drawableCache.networkManager = networkManager;
		}
	}

	public static void refresh() {
		ensureInitialized();
	}

	/**
	 * Plays the channel with this identity: an audio channel (type 2) in AudioActivity, any other
	 * in VideoActivity. The channel list is loaded first if needed, off the UI thread.
	 */
	public static void startPlay(final Activity activity, final String identify) {
		countPlay();
		new Thread() {
			@Override
			public void run() {
				if (channelList.items == null || channelList.items.isEmpty())
					loadChannelList();
				final Channel channel = channelList.findByIdentity(identify);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (channel != null && channel.type == 2) {
							ChannelLoader.playExternal(channel, null, activity);
							return;
						}
						Intent intent = new Intent(activity, VideoActivity.class);
						if (channel != null)
							ChannelLoader.putChannel(intent, channel);
						intent.putExtra("channel_identify", identify);
						intent.putExtra("channel_outer", true);
						activity.startActivity(intent);
					}
				});
			}
		}.start();
	}

	/**
	 * The shared channel list. Never null; its items are empty until loaded.
	 */
	public static ChannelList getChannelList() {
		return channelList;
	}

	/**
	 * Loads the channel list from the SDK's server into the shared list. Blocks.
	 */
	public static ChannelList loadChannelList() {
		ChannelLoader.loadChannels(channelList);
		return channelList;
	}

	/**
	 * The play state: playing, count and currentUrl.
	 */
	public static GalmevelEnvironment getData() {
		return instance;
	}

	public static AdCache getHistory() {
		return AdCache.getInstance();
	}

	private static SharedPreferences prefs() {
		return context == null ? null : context.getSharedPreferences("galmevel.player", Context.MODE_PRIVATE);
	}

	private static void countPlay() {
		SharedPreferences prefs = prefs();
		if (prefs != null)
			prefs.edit().putInt("playCount", prefs.getInt("playCount", 0) + 1).commit();
	}

	/**
	 * How many plays this install has started.
	 */
	public static int getPlayCount() {
		SharedPreferences prefs = prefs();
		return prefs == null ? 0 : prefs.getInt("playCount", 0);
	}

	public static AdConfig getDownloader() {
		return networkManager;
	}

	public static AdConfig getNetworkManager() {
		return networkManager;
	}

	public static DrawableFileCache getDrawableCache() {
		return drawableCache;
	}

	public static DrawableFileCache getFileCache() {
		return drawableCache;
	}

	public static SDKConf getSdkConf() {
		return sdkConf;
	}

	public static Context getStatsContext() {
		return context;
	}

	public static String getReferer() {
		return referer;
	}

	public static void setTitle(String newTitle) {
		title = newTitle;
	}

	/**
	 * Holds the current player. null means the player was released or given up, so its play
	 * session is over.
	 */
	public static void setPlayer(WeakReference playerRef) {
		player = playerRef;
		if (playerRef == null)
			instance.playing = false;
	}

	public static LifecycleListener getLifecycleListener() {
		return lifecycleListener;
	}

	public static VideoOnTouchEvent getVideoOnTouchEvent() {
		return videoOnTouchEvent;
	}

	public static View getOverlayView() {
		return overlayView;
	}

	public static MediaPlayerProxy.OnBufferListener getBufferListener() {
		return bufferListener;
	}

	public static PendingListener getPendingListener() {
		return pendingListener;
	}

	public static View getVideoPendingView() {
		return videoPendingView;
	}

	public static RelativeLayout.LayoutParams getVideoPendingLayoutParams() {
		return videoPendingLayoutParams;
	}

	public static void setVideoPendingView(View view, RelativeLayout.LayoutParams params) {
		videoPendingView = view;
		videoPendingLayoutParams = params;
	}
}
