/*
 * Wraps two playback paths behind one object: play reads mediaType and the current channel, then
 * sends audio types to a bound background service and video types to a VideoPlayer placed in the
 * given container. The receivers for the audio and video engine broadcasts, and the service
 * connection, are created lazily inside play and torn down by release. Callbacks from both engines
 * go through onPlaybackStart, onBuffering and onError, which forward to the public listener
 * fields. A channel switch sets switchingChannel. When the engine then reports release,
 * GetChannelUrlTask runs and channelCallback calls play again. The query-less url of the last
 * audio started is kept in the static backgroundChannel, shared across instances, to detect that
 * the same channel is already playing.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import galmevel.MediaPlay.AudioService;
import galmevel.MediaPlay.GalmevelEnvironment;
import galmevel.MediaPlay.GalmevelVideoView;

import java.util.HashMap;

/**
 * 视频播放代理
 */
public final class MediaPlayerProxy implements VideoPlayer.BufferListener, VideoPlayer.CompletionListener,
		VideoPlayer.ErrorListener, VideoPlayer.StartListener {

	/**
	 * Codes passed on to urlCallback by channelCallback; ERRORCODE_NORMAL is rewritten to
	 * ERRORCODE_ISPLAYING when something is already playing.
	 */
	public static final int ERRORCODE_ISPLAYING = 102;
	public static final int ERRORCODE_NORMAL = 100;
	public static final int ERRORCODE_NOURL = 101;
	public static final int ERRORCODE_WHAT = 100;

	private Context context;
	public Channel channel;
	public VideoPlayer videoEngine;
	/**
	 * Selects the path in play, getVideoSurface and isPlaying: 1 and 3 go to the audio service, 2,
	 * 4 and 5 go to the video engine, and any other value takes the unknown branch.
	 */
	public int mediaType;

	RelativeLayout container;
	SurfaceView videoSurface;
	/**
	 * Set by AudioConnection when the bind completes and cleared on disconnect or release; while
	 * it is null, play takes the start-and-bind path instead of calling the service directly.
	 */
	PlaybackService audioService;
	private Intent audioIntent;
	private AudioConnection audioConnection;
	private AudioReceiver audioReceiver;
	private VideoReceiver videoReceiver;

	/**
	 * Set once videoEngine.play has been requested and cleared when VideoReceiver sees the engine
	 * finish; isPlaying reports this flag for video types instead of querying the engine.
	 */
	boolean videoStarted = false;
	/**
	 * When true, the next engine release broadcast triggers a url refetch, and channelCallback
	 * replays; the flag is cleared just before that replay.
	 */
	public boolean switchingChannel = false;

	private Handler handler;

	/**
	 * @param context
	 * @param videoView
	 *            放视频的容器
	 * @param handler
	 *            用于发送切换流的消息
	 */
	public MediaPlayerProxy(Context context, RelativeLayout videoView, Handler handler) {
		this.context = context;
		this.handler = handler;
		// -123456 marks "no media type"; the default branch of play restores it.
		mediaType = -123456;
		this.container = videoView;
		channel = new Channel();
		// A video engine exists from construction, so the first video play reuses it;
		// StopVideoTask and VideoReceiver null it and play recreates it.
		videoEngine = new VideoPlayer(this.context, container);
		// 容器离开窗口（播放器被丢弃）时注销接收器并解绑音频服务，下次play时重新注册和绑定
		container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {
			}

			public void onViewDetachedFromWindow(View v) {
				release();
			}
		});
	}

	/**
	 * 注销广播接收器并解绑音频服务；已启动的服务继续播放后台音频
	 */
	final void release() {
		// Each branch nulls its field after undoing it, so a second call does nothing.
		// audioService is cleared along with the connection because onServiceDisconnected is not
		// called on an explicit unbind.
		if (audioReceiver != null) {
			context.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (videoReceiver != null) {
			context.unregisterReceiver(videoReceiver);
			videoReceiver = null;
		}
		if (audioConnection != null) {
			context.unbindService(audioConnection);
			audioConnection = null;
			audioService = null;
		}
	}

	private boolean lastUsedPlayer = false;// 记录上次的播放器类型

	/**
	 * 根据类型切换播放器
	 */
	public final void switchUsedPlayer() {
		// Only video types change the choice. Type 4 always selects the default player (usedPlayer
		// false). Types 2 and 5 select the other player only if both FeatureCheck and
		// NativeLibInfo pass; otherwise usedPlayer keeps its value. The choice takes effect on the
		// next play, through setUseDPlayer.
		if (mediaType == 4 || mediaType == 2 || mediaType == 5) {
			if (mediaType == 4) {
				lastUsedPlayer = usedPlayer;
				usedPlayer = false;
			} else if (FeatureCheck.isSupported() && NativeLibInfo.isAvailable()) {
				lastUsedPlayer = usedPlayer;
				usedPlayer = true;
			}
		}
	}

	/**
	 * false means the default player; onError also resets it to false on certain engine errors.
	 */
	private boolean usedPlayer = false;

	/**
	 * @return 播放状态 </code>STATUE_AUDIOFAILED</code> 音频后台开启失败 </code>STATUE_NOSCREEN</code>
	 *         无地点可播放视频 </code>STATUE_NORMAL</code>
	 *         正常开始播放
	 */
	public final int play() {
		Log.e("GalmevelMediaPlayer", "mMediaType=" + mediaType);
		switch (mediaType) {
		// 音频类型
		case 1:
		case 3: {
			Log.i("GalmevelMediaPlayer", "play() start to play audio. mService=" + audioService);
			if (videoSurface != null)
				videoSurface.setVisibility(View.GONE);

			if (audioService != null) {
				Log.i("GalmevelMediaPlayer", "play() turn to audio channel.");
				try {

					// If the service is already playing a url that contains the stored base url,
					// the restart is skipped and the prepared callback fires at once.
					boolean isSameChannelPlaying = isSameChannelPlaying();
					if (isSameChannelPlaying) {
						Log.i("GalmevelMediaPlayer", "playMedia() already playing.");
						onPlaybackStart();
					} else {
						audioService.play(channel.stream.url, mediaType);
						// The query string is stripped before storing, so a later url for the same
						// stream with other parameters still matches in isSameChannelPlaying; for
						// example a/b?t=1 stores a/b, and a/b?t=2 contains it.
						int index = channel.stream.url.indexOf('?');
						if (backgroundChannel == null)
							backgroundChannel = new Channel();

						backgroundChannel.copyFrom(channel);
						backgroundChannel.id = -1;
						if (index < 0) {
							backgroundChannel.stream.url = channel.stream.url;
						} else {
							backgroundChannel.stream.url = channel.stream.url.substring(0, index);
						}

						Log.i("GalmevelMediaPlayer", "onServiceConnected() index=" + index + " BgPlayingAuidoChannel.url=" + backgroundChannel.stream.url);
					}

				} catch (RemoteException e) {
					e.printStackTrace();
					// A remote failure is reported as STATUE_AUDIOFAILED; backgroundChannel is not
					// updated because the exception comes before it.
					return STATUE_AUDIOFAILED;
				}
			} else {
				Log.i("GalmevelMediaPlayer", "play() create audio service.");
				if (audioIntent == null) {
					audioIntent = new Intent(context, AudioService.class);
					Log.i("GalmevelMediaPlayer", "mChannel.referrer." + channel.referrer);
				}
				if (audioReceiver == null) {
					audioReceiver = new AudioReceiver();
					// The receiver is registered only once, guarded by the null check, so repeated
					// play calls do not register duplicates. release unregisters it.
					context.registerReceiver(audioReceiver, new IntentFilter("galmevel.Media.AudioEngine"));
				}
				if (audioConnection == null) {
					audioConnection = new AudioConnection();
				}
				// Playback does not begin here. It starts in AudioConnection.onServiceConnected
				// once the bind completes, which repeats the same-channel check and stores
				// backgroundChannel.
				context.startService(audioIntent);
				context.bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			break;
		}
		// 视频类型
		case 2:
		case 4:
		case 5: {
			if (videoSurface != null)
				videoSurface.setVisibility(View.VISIBLE);

			Log.i("GalmevelMediaPlayer", "play() start to play video.");

			// Without a container there is nowhere to show video, so STATUE_NOSCREEN is returned
			// and no receiver is registered.
			if (container != null) {
				if (videoEngine == null) {
					Log.i("GalmevelMediaPlayer", "play() create video engine.mUsedplayer=" + usedPlayer);
					videoEngine = new VideoPlayer(context, container);
				}

				// The surface is kept so that a later audio play can hide it and a video play can
				// show it again.
				videoSurface = videoEngine.getView();

				// The player choice made by switchUsedPlayer or onError is applied again on every
				// play.
				videoEngine.setUseDPlayer(usedPlayer);

				videoEngine.setBufferListener(this);
				videoEngine.setCompletionListener(this);
				videoEngine.setErrorListener(this);
				videoEngine.setStartListener(this);
				if (videoReceiver == null) {
					videoReceiver = new VideoReceiver();
					context.registerReceiver(videoReceiver, new IntentFilter("galmevel.Media.VideoEngine"));
				}

				// A View event with the channel's name, id, cp id and url is recorded before
				// playback is requested.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Dname", channel.name);
				map.put("videoid", channel.id + "");
				map.put("cpid", channel.cpId + "");
				map.put("url", channel.stream.url);
				StatAgent.onEvent("View", map);

				videoEngine.play(channel.stream.url, mediaType);
				// videoStarted is set as soon as play is requested, not when the engine reports
				// that it has started.
				videoStarted = true;
			} else {
				return STATUE_NOSCREEN;
			}
			break;
		}
		default: {
			Log.i("GalmevelMediaPlayer", "play() unknown media type.");
			// An unknown type drops the channel, so isSameChannelPlaying and the audio connection
			// skip their work until a new channel is set; STATUE_NORMAL is still returned.
			channel = null;
			mediaType = -123456;
			break;
		}
		}
		return STATUE_NORMAL;
	}

	public final static int STATUE_NORMAL = 0;
	public final static int STATUE_NOSCREEN = 1;
	public final static int STATUE_AUDIOFAILED = 2;
	public final static int STATUE_SAMECHANNEL = 3;
	public final static int STATUE_SWITCHCHANEL = 4;

	/**
	 * @return 视频画面，非视频类型或无播放器时为null
	 */
	public final SurfaceView getVideoSurface() {
		if (mediaType == 2 || mediaType == 4 || mediaType == 5) {
			if (videoEngine != null) {
				SurfaceView sv = videoEngine.getView();
				if (sv != null) {
					return sv;
				}
			}
		}
		return null;
	}

	/**
	 * For video types the result is videoStarted, not the engine's state. For audio types the
	 * service is asked, and a missing service or a RemoteException yields false. Other types
	 * always report false.
	 */
	public final boolean isPlaying() {
		boolean result = false;

		if (mediaType == 2 || mediaType == 4 || mediaType == 5) {
			if (videoEngine != null) {
				result = videoStarted;
			}
		} else if (mediaType == 1 || mediaType == 3) {
			if (audioService != null) {
				try {
					if (audioService != null) {
						if (audioService.isPlaying()) {
							result = true;
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		Log.i("GalmevelMediaPlayer", "isPlaying " + result);

		return result;

	}

	/**
	 * 停止播放
	 */
	public final void stopPlayback() {
		Log.i("GalmevelMediaPlayer", "stopPlayback()");

		// Background audio takes priority: when it is playing, only the audio is stopped. Video is
		// stopped only otherwise, and only if it was started. The stat session is ended in every
		// case.
		if (isBackgroundAudioPlaying()) {
			new StopAudioTask().execute();
		} else {
			if (videoStarted) {
				new StopVideoTask().execute();
			}
		}

		String referer = GalmevelEnvironment.getReferer();
		StatAgent.session.end(referer);
		StatAgent.onEventEnd(GalmevelEnvironment.getReferer());
	}

	/**
	 * 异步停止后台音频，以免阻塞ui线程
	 */
	final class StopAudioTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return stopAudio();
		}

		private Void stopAudio() {
			if (audioService != null) {
				try {
					audioService.stop();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

	}

	/**
	 * 异步停止，以免阻塞ui线程耗费时间
	 */
	final class StopVideoTask extends AsyncTask<Void, Void, Void> {
		private VideoPlayer engine;

		@Override
		protected Void doInBackground(Void... params) {
			Log.e("GalmevelMediaPlayer", "StopVideoPlayerTask doInBackground()");
			// engine is null if videoEngine had already been cleared, for example by
			// VideoReceiver; nothing is stopped then.
			if (engine != null)
				engine.stop();
			return null;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so views are removed here, while stop runs in
			// the background. The engine to stop is taken here, so a play that follows creates
			// a new one.
			super.onPreExecute();
			if (container != null)
				container.removeAllViews();
			videoSurface = null;
			engine = videoEngine;
			videoEngine = null;
		}

	}

	/**
	 * Static, so it outlives this proxy and is shared by every instance; it holds a copy of the
	 * last channel sent to the audio service, with the query string removed from its url.
	 */
	static Channel backgroundChannel;

	/**
	 * True only when the service reports playing and a base url has been stored; a RemoteException
	 * counts as not playing.
	 */
	private boolean isBackgroundAudioPlaying() {
		boolean isBackgroundPlaying = false;
		try {
			if (audioService != null) {
				isBackgroundPlaying = audioService.isPlaying();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (isBackgroundPlaying && backgroundChannel != null && backgroundChannel.stream.url != null) {
			return true;
		}

		return false;
	}

	final boolean isSameChannelPlaying() {
		// This is a substring match against the query-less url kept in the static
		// backgroundChannel, which is shared by every instance. The earlier check guarantees that
		// url is non-null. channel is null after an unknown media type; its url must be non-null.
		return isBackgroundAudioPlaying() && channel != null
				&& channel.stream.url.indexOf(backgroundChannel.stream.url) >= 0;
	}

	final class VideoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("GalmevelMediaPlayer", "Video callback finish");
			// Every engine's release is broadcast: one that is not ours, while ours plays, is
			// ignored.
			if (videoEngine != null && videoEngine.getState() != VideoPlayer.PLAYING + 95)
				return;
			if (container != null && getVideoSurface() != null)
				container.removeView(getVideoSurface());
			// After the engine reports it has finished, the next play call creates a new
			// VideoPlayer. During a channel switch the url is fetched again, and channelCallback
			// then replays.
			videoEngine = null;
			// Clearing videoStarted makes isPlaying return false, which lets channelCallback take
			// the replay branch instead of reporting ERRORCODE_ISPLAYING.
			videoStarted = false;
			if (switchingChannel) {
				new GetChannelUrlTask(MediaPlayerProxy.this.context, channel,
						channelCallback).execute();
			}
		}

	}

	final class AudioReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The cases follow the engine actions named in the logs: prepare, error, buffering
			// with a percent extra, complete, and stream released. Other codes, including a
			// missing extra that reads as 0, are ignored.
			int type = intent.getIntExtra("action_type", 0);

			Log.e("GalmevelMediaPlayer", "AudioBroadcastReceiver type=" + type);
			switch (type) {
			case 1:
				Log.i("GalmevelMediaPlayer", "AudioEngine.MEDIA_ONPREPARE:");
				onPlaybackStart();
				break;
			case 2:
				Log.i("GalmevelMediaPlayer", "AudioEngine.MEDIA_ONERROR:");
				// Errors and completion both stop the service asynchronously rather than retrying.
				new StopAudioTask().execute();
				break;
			case 3:
				int buffer = intent.getIntExtra("percent", 0);
				onBuffering(buffer);
				break;
			case 4:
				Log.i("GalmevelMediaPlayer", "AudioEngine.MEDIA_ONCOMPLETE:");
				new StopAudioTask().execute();
				break;
			case 5:
				Log.i("GalmevelMediaPlayer",
						"AudioEngine.STREAM_RELEASED: mIsSwitchChannel="
								+ switchingChannel);
				// An audio release during a switch follows the same refetch path as VideoReceiver.
				if (switchingChannel) {
					new GetChannelUrlTask(MediaPlayerProxy.this.context, channel, channelCallback)
							.execute();
				}
				break;
			}
		}
	}

	/**
	 * Receives the buffering percent from both engines through onBuffering.
	 */
	public OnBufferListener bufferListener;

	public interface OnBufferListener {

		void onBuffer(int percent);
	}

	OnCompletionListener completionListener;

	public interface OnCompletionListener {
	}

	/**
	 * Called from onPlaybackStart when either engine reports start, or when a same-channel audio
	 * play is skipped.
	 */
	public OnPreparedListener preparedListener;

	public interface OnPreparedListener {

		void onPrepared();
	}

	final class AudioConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("GalmevelMediaPlayer", "unbind");
			audioService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is wrapped in a client proxy; every later call on it can throw
			// RemoteException.
			audioService = PlaybackService.Proxy.fromBinder(service);
			Log.i("GalmevelMediaPlayer", "onServiceConnected");
			try {
				if (audioService != null) {
					Log.i("GalmevelMediaPlayer",
							"onServiceConnected() BgPlayingAuidoChannel.url="
									+ (backgroundChannel != null ? backgroundChannel.stream.url
									: backgroundChannel));
					// Same logic as the audio branch of play. It runs here because the first audio
					// play only binds, and the service is not usable until this callback.
					if (isSameChannelPlaying()) {

						Log.i("GalmevelMediaPlayer",
								"onServiceConnected() already playing.");
						onPlaybackStart();
					} else {
						if (channel != null) {
							Log.i("GalmevelMediaPlayer",
									"mService.playAudio() url="
											+ channel.stream.url);
							audioService.play(channel.stream.url, mediaType);
							int index = channel.stream.url.indexOf('?');
							if (backgroundChannel == null)
								backgroundChannel = new Channel();

							backgroundChannel.copyFrom(channel);
							backgroundChannel.id = -1;
							if (index < 0) {
								backgroundChannel.stream.url = channel.stream.url;
							} else {
								backgroundChannel.stream.url = channel.stream.url.substring(
										0, index);
							}

							Log.i("GalmevelMediaPlayer",
									"onServiceConnected() index=" + index
											+ " BgPlayingAuidoChannel.url="
											+ (backgroundChannel != null ? backgroundChannel.stream.url
											: backgroundChannel));
						}
					}

				}
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public void onPlaybackStart() {
		Log.i("GalmevelMediaPlayer", "onPrepared  :");
		if (preparedListener != null)
			preparedListener.onPrepared();
	}

	@Override
	public void onBuffering(int percent) {
		Log.e("GalmevelMediaPlayer", "---------------------------onBuffer "
				+ percent);
		if (bufferListener != null)
			bufferListener.onBuffer(percent);
	}

	@Override
	public void onCompletion() {
		Log.i("GalmevelMediaPlayer", "onCompletion  :");
	}

	@Override
	public boolean onError(int what, int extra) {
		boolean handled = true;// true 处理且消费 false 不处理

		Log.e("GalmevelMediaPlayer", "what:" + what + " extra:" + extra);

		// Shared environment data is marked as not playing before either branch runs.
		if (GalmevelEnvironment.getData() != null) {
			GalmevelEnvironment.getData().playing = false;
		}

		// Errors with what 400 and one of the listed extras fall back to the default player, but
		// only if the other player was in use. Other what values go to infoListener, whose answer
		// becomes the return value. With no infoListener, true is returned.
		if (what == 400) {

			switch (extra) {
			case -1:
			case 1024:
			case 1025:
			case 1026:
			case 1027:
			case 1028:
			case 1029:
			case 1030:
			case 1031:
			case 1032:
				// 切回默认播放器并通知切换
				if (usedPlayer) {
					lastUsedPlayer = usedPlayer;
					usedPlayer = false;
					// switchingChannel makes the next release broadcast refetch the url and
					// replay, with usedPlayer now false.
					switchingChannel = true;
					// arg1 1: the switch keeps the default player chosen here.
					handler.sendMessage(handler.obtainMessage(12, 1, 0));
				}
				break;
			default:
				break;
			}

		} else {
			if (infoListener != null)
				handled = infoListener.onInfo(what, extra);
		}

		return handled;
	}

	public OnInfoListener infoListener;

	public interface OnInfoListener {

		/**
		 * @param what
		 * @param extra
		 * @return 返回该值表示处理消费该逻辑，
		 */
		boolean onInfo(int what, int extra);
	}

	/**
	 * Receives the result of GetChannelUrlTask. A success while something is playing is reported
	 * as ERRORCODE_ISPLAYING. A success during a switch clears the flag and calls play without
	 * notifying urlCallback. Any other code passes through unchanged. For example, 100 with
	 * switchingChannel true and nothing playing replays, while 100 during playback reaches
	 * urlCallback as 102.
	 */
	private GalmevelVideoView.ProgressListener channelCallback = new GalmevelVideoView.ProgressListener() {

		@Override
		public final void onProgress(int errorCode) {
			Log.i("GalmevelMediaPlayer", "GetChannelURLCallBack errorCode="
					+ errorCode);

			int newErrorCode = errorCode;

			if (errorCode == ERRORCODE_NORMAL) {
				if (isPlaying()) {
					newErrorCode = ERRORCODE_ISPLAYING;
				} else if (switchingChannel) {
					switchingChannel = false;
					play();
					return;
				}
			}

			if (urlCallback != null) {
				urlCallback.onProgress(newErrorCode);
			}
		}
	};
	/**
	 * Optional observer of url fetch results, set by the caller and skipped when null.
	 */
	public GalmevelVideoView.ProgressListener urlCallback;
}
