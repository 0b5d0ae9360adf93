/*
 * Wraps a native media player behind the MediaEngine interface. Most control methods adjust the
 * wake lock and screen-on state, then call a matching native routine. Events flow the other way:
 * native code calls postEventFromNative, which posts them as Messages to a Looper-bound Handler.
 * EventHandler then maps each message code onto whichever listener was registered through a
 * setOn...Listener method. Native libraries load once in the static initializer, and each
 * constructor registers the instance with native_setup.
 */
package galmevel.DPlayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

import unnamed.FeatureCheck;
import unnamed.MediaEngine;

public class DPlayer extends MediaEngine {
	private native int _quit();

	public final static int LIVE_AUDIO = 1;
	public final static int LIVE_H264VIDEO = 2;
	public final static int VOD_AUDIO = 3;
	public final static int VOD_VIDEO = 4;
	public final static int LIVE_MP4VVIDEO = 5;
	
	private final native void native_setup(Object mediaplayer_this);

	public native void prepare();

	private final native void native_finalize();

	@Override
	public native int getDuration();

	@Override
	public native boolean isPlaying();
	 
	@Override
	public native void deleteSurface();

	private native int _release();

	@Override
	protected void finalize() {
		native_finalize();
	}

	private native int _setDataSource(String path);

	private static final native void native_init();

	private Surface mSurface;
	private SurfaceHolder surfaceHolder;
	private native int _setVideoSurface();

	
	private int mNativeContext;
	private int mListenerContext;

	protected OnCompletionListener completionListener = null;
	protected OnSeekCompleteListener seekCompleteListener = null;
	protected OnBufferingUpdateListener bufferingUpdateListener = null;
	protected OnStopListener stopListener = null;
	protected OnVideoSizeChangedListener videoSizeChangedListener = null;
	protected OnBufferingEndListener bufferingEndListener = null;
	protected OnPreparedListener preparedListener = null;
	protected OnErrorListener errorListener = null;
	protected OnStartListener startListener = null;

	/**
	 * Static, so every DPlayer shares it. Each constructor replaces it, so native events are
	 * delivered through the looper and player of the most recently constructed instance.
	 */
	private static EventHandler handler;

	// Load the bundled native libraries first, then fall back to the ARMv7 NEON build.
	static {
		// nonarm stays true unless both bundled libraries load, and arm_neon stays true unless
		// both fallback libraries load. A failure in either load of a pair leads to the next step,
		// and native_init runs only when at least one pair loaded completely.
		boolean nonarm = true;
		boolean arm_neon = true;
		try {
			String path = FeatureCheck.getLibraryPaths()[0];
			System.load(path);
			path = FeatureCheck.getLibraryPaths()[1];
			System.load(path);
			nonarm = false;
		} catch (UnsatisfiedLinkError linkError) {

		} catch (Exception exception) {
			exception.printStackTrace();
			nonarm = true;
		}
		if (nonarm) {
			try {
				System.loadLibrary("ffmpeg_armv7_neon");
				System.loadLibrary("Player_jni_armv7_neon");
				arm_neon = false;
			} catch (UnsatisfiedLinkError linkError) {

			} catch (Exception exception) {
				exception.printStackTrace();
				arm_neon = true;
			}

		}
		if (nonarm == false || arm_neon == false) {
			native_init();
		}
	}

	public DPlayer() {

		Looper looper;
		// Prefers the calling thread's Looper so callbacks arrive on that thread, and otherwise
		// uses the main Looper. handler is null only if neither exists, and then
		// postEventFromNative drops every event.
		if ((looper = Looper.myLooper()) != null) {
			handler = new EventHandler(this,looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			handler = new EventHandler(this,looper);
		} else {
			handler = null;
		}
		// postEventFromNative unwraps this WeakReference. Once the player has been collected,
		// get() returns null and its events are ignored instead of keeping it alive.
		native_setup(new WeakReference(this));
	}

	@Override
	public final void prepareAsync() {

	}

	@Override
	public final void start() {
		updateWakeLock(true);
		_start(); 
	}

	private native int _start();

	@Override
	public final void quit() {
		updateWakeLock(false);
		_quit();
	}

	private native int _restart();

	public final void restart() {
		_restart();
	}

	private native int _stop();

	@Override
	public final void pause() {
		updateWakeLock(false);
		_pause();
	}

	private native int _pause();

	@Override
	public final void seekTo(int seek) {
		updateWakeLock(false);
		_seek(seek);
	}

	@Override
	public native int getVideoWidth();

	@Override
	public native int getVideoHeight();

	private native int _seek(int seek);

	@Override
	public native int getCurrentPosition();

	@Override
	public final void release() {
		updateWakeLock(false);
		keepScreenOn();   
		_release();      
	}

	@Override
	public final void reset() {
		updateWakeLock(false);
		_reset();

	}

	private native int _reset();

	private native int _setVolume(float left, float right);


	final class EventHandler extends Handler {
		private DPlayer player;

		public EventHandler(DPlayer player, Looper loop) {
			super(loop);
			this.player = player;
		}

		@Override
		public final void handleMessage(Message msg) {

			// Codes -3 and -1 both report a fixed buffering value and then signal prepared. Code
			// -2 forwards arg1 as the buffering value, 32 signals prepared alone, and unknown
			// codes are ignored.
			switch (msg.what) {
			case -3:
				if (bufferingUpdateListener != null)
					bufferingUpdateListener.onBufferingUpdate(-3);
				if (preparedListener != null)
					preparedListener.onPrepared();
				return;
			case -2:
				if (bufferingUpdateListener != null)
					bufferingUpdateListener.onBufferingUpdate(msg.arg1);
				return;
			case -1:
				if (bufferingUpdateListener != null)
					bufferingUpdateListener.onBufferingUpdate(-1);
				if (preparedListener != null)
					preparedListener.onPrepared();
				return;
			case 1:
				if (videoSizeChangedListener != null)
					videoSizeChangedListener.onVideoSizeChanged(player, msg.arg1, msg.arg2);
				return;
			case 2:
				// arg1 100 marks the video stream ready, 200 the audio stream
				if (msg.arg1 == 100) {
					videoReady = true;
				}
				if (msg.arg1 == 200) {
					audioReady = true;
				}
				// Nothing in this class clears the flags. For example, 100 then 200 fires on the
				// second message, and any later code 2 message fires again.
				if (videoReady && audioReady && seekCompleteListener != null)
					seekCompleteListener.onSeekComplete();
				return;
			case 4:
				if (completionListener != null)
					completionListener.onCompletion();
				return;
			case 8:
				if (bufferingEndListener != null)
					bufferingEndListener.onBufferingEnd(player, msg.arg1, msg.arg2);
				return;
			case 16:
				player.restart();
				return;
			case 32:
				if (preparedListener != null)
					preparedListener.onPrepared();
				return;
			case 1101:
				if (errorListener != null)
					errorListener.onError(msg.arg1, msg.arg2);
				return;
			case 1102:
				if (errorListener != null) {
					// Ignores msg.arg1 and arg2 and always reports the fixed pair 400, 1102.
					errorListener.onError(400, 1102);
				}
				return;
			case 1103:
				if (startListener != null)
					startListener.onPlaybackStart();
				return;
			default:
				return;

			}
		}

	}

	private boolean videoReady;
	private boolean audioReady;

	private static void postEventFromNative(Object mediaplayer_ref, int what,
			int arg1, int arg2, Object obj) {
		// The player lookup only decides whether the event is dropped. The message itself goes to
		// the shared static handler.
		DPlayer player = (DPlayer) ((WeakReference) mediaplayer_ref).get();
		if (player == null) {
			return;
		}
		if (DPlayer.handler != null) {
			Message message = handler.obtainMessage(what, arg1, arg2, obj);
			handler.sendMessage(message);
		}
	}

	private PowerManager.WakeLock wakeLock = null;
	private boolean playing;

	private void keepScreenOn() {
		if (surfaceHolder != null)
			surfaceHolder.setKeepScreenOn(true);
	}

	/**
	 * Touches the wake lock only when its held state differs from the request, so repeated calls
	 * with the same status change nothing there. It still records playing and sets keep-screen-on.
	 */
	private void updateWakeLock(boolean status) {

		if (wakeLock != null) {
			if (status && !wakeLock.isHeld()) {
				wakeLock.acquire();
			} else if (!status && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		playing = status;
		keepScreenOn();
	}

	@Override
	public final int setDataSource(String path) {

		// Returns the native result, or -1 when the native call throws an Exception. Errors such
		// as UnsatisfiedLinkError are not caught here.
		int ret = -1;
		try {
			ret = _setDataSource(path);
			
		} catch (Exception e) {
		}
		return ret;
	}

	
	@Override
	public final int setDisplay(SurfaceHolder surfaceHolder) {
		// The holder and surface are stored before the native call, which takes no arguments. A
		// null holder clears both, and keep-screen-on is set only when the native call returns 0.
		this.surfaceHolder = surfaceHolder;
		if (surfaceHolder != null)
			mSurface = surfaceHolder.getSurface();
		else
			mSurface = null;

		int ret = _setVideoSurface();
		if (ret == 0) {

			keepScreenOn();
		}
		return ret;
	}

	@Override
	public final void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	@Override
	public final void setOnBufferingEndListener(OnBufferingEndListener listener) {
		bufferingEndListener = listener;
	}

	@Override
	public final void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		bufferingUpdateListener = listener;
	}

	@Override
	public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		videoSizeChangedListener = listener;
	}

	@Override
	public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		seekCompleteListener = listener;
	}

	@Override
	public final void stop() {

	}

	@Override
	public final void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	@Override
	public final void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	@Override
	public final void setOnStartListener(OnStartListener listener) {
		startListener = listener;
	}

	public static DPlayer create() {
		DPlayer player = new DPlayer();

		return player;
	}
}
