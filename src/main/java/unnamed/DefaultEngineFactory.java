package unnamed;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

/**
 * Builds the default engine, which plays through android.media.MediaPlayer. It is used whenever
 * the native player is not.
 */
public final class DefaultEngineFactory {

	private DefaultEngineFactory() {
	}

	/**
	 * Call on a thread with a Looper (VideoPlayer calls it on the main thread): the MediaPlayer
	 * callbacks arrive on that thread.
	 */
	public static MediaEngine create() {
		return new DefaultEngine();
	}

	static final class DefaultEngine extends MediaEngine implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener {
		private final MediaPlayer mp = new MediaPlayer();
		private final Handler handler = new Handler(Looper.getMainLooper());
		/**
		 * Set when the source could not be set. As MediaPlayer does for a source it cannot open,
		 * the failure is then reported to the error listener when preparing.
		 */
		private volatile boolean sourceFailed;
		private OnCompletionListener completionListener;
		private OnBufferingEndListener bufferingEndListener;
		private OnBufferingUpdateListener bufferingUpdateListener;
		private OnVideoSizeChangedListener videoSizeChangedListener;
		private OnSeekCompleteListener seekCompleteListener;
		private OnPreparedListener preparedListener;
		private OnErrorListener errorListener;
		private OnStartListener startListener;

		DefaultEngine() {
			mp.setOnPreparedListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnSeekCompleteListener(this);
			mp.setOnVideoSizeChangedListener(this);
			mp.setOnInfoListener(this);
		}

		@Override
		public int setDataSource(String path) {
			sourceFailed = false;
			try {
				mp.setDataSource(path);
			} catch (Exception e) {
				android.util.Log.e("DefaultEngine", "setDataSource " + path + ": " + e);
				sourceFailed = true;
			}
			return 0;
		}

		@Override
		public int setDisplay(SurfaceHolder holder) {
			try {
				mp.setDisplay(holder);
			} catch (Exception e) {
				return 1;
			}
			return 0;
		}

		@Override
		public void setup() {
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		@Override
		public void prepareAsync() {
			if (!sourceFailed) {
				try {
					mp.prepareAsync();
					return;
				} catch (IllegalStateException e) {
				}
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
				}
			});
		}

		@Override
		public void start() {
			mp.start();
		}

		@Override
		public void pause() {
			mp.pause();
		}

		@Override
		public void stop() {
			mp.stop();
		}

		@Override
		public void quit() {
			release();
		}

		@Override
		public void reset() {
			sourceFailed = false;
			mp.reset();
		}

		@Override
		public void release() {
			handler.removeCallbacksAndMessages(null);
			mp.release();
		}

		@Override
		public void seekTo(int msec) {
			mp.seekTo(msec);
		}

		@Override
		public int getDuration() {
			return mp.getDuration();
		}

		@Override
		public int getCurrentPosition() {
			return mp.getCurrentPosition();
		}

		@Override
		public boolean isPlaying() {
			return mp.isPlaying();
		}

		@Override
		public int getVideoWidth() {
			return mp.getVideoWidth();
		}

		@Override
		public int getVideoHeight() {
			return mp.getVideoHeight();
		}

		@Override
		public void deleteSurface() {
			try {
				mp.setDisplay(null);
			} catch (Exception e) {
			}
		}

		@Override
		public void setOnCompletionListener(OnCompletionListener listener) {
			completionListener = listener;
		}

		@Override
		public void setOnBufferingEndListener(OnBufferingEndListener listener) {
			bufferingEndListener = listener;
		}

		@Override
		public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
			bufferingUpdateListener = listener;
		}

		@Override
		public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
			videoSizeChangedListener = listener;
		}

		@Override
		public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
			seekCompleteListener = listener;
		}

		@Override
		public void setOnPreparedListener(OnPreparedListener listener) {
			preparedListener = listener;
		}

		@Override
		public void setOnErrorListener(OnErrorListener listener) {
			errorListener = listener;
		}

		@Override
		public void setOnStartListener(OnStartListener listener) {
			startListener = listener;
		}

		// Prepared means the engine can start: VideoPlayer starts it in onPlaybackStart.
		@Override
		public void onPrepared(MediaPlayer player) {
			if (preparedListener != null)
				preparedListener.onPrepared();
			if (startListener != null)
				startListener.onPlaybackStart();
		}

		@Override
		public void onCompletion(MediaPlayer player) {
			if (completionListener != null)
				completionListener.onCompletion();
		}

		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			return errorListener != null && errorListener.onError(what, extra);
		}

		@Override
		public void onBufferingUpdate(MediaPlayer player, int percent) {
			if (bufferingUpdateListener != null)
				bufferingUpdateListener.onBufferingUpdate(percent);
		}

		@Override
		public void onSeekComplete(MediaPlayer player) {
			if (seekCompleteListener != null)
				seekCompleteListener.onSeekComplete();
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
			if (videoSizeChangedListener != null)
				videoSizeChangedListener.onVideoSizeChanged(this, width, height);
		}

		@Override
		public boolean onInfo(MediaPlayer player, int what, int extra) {
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && bufferingEndListener != null)
				bufferingEndListener.onBufferingEnd(this, what, extra);
			return false;
		}
	}
}
