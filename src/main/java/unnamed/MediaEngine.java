/*
 * Declares the control and query calls that an engine implements, plus nine callback interfaces.
 * setup is the only method with a body, and it does nothing unless a subclass overrides it.
 * Callers register listeners through the eight setters, and OnStopListener has none here.
 */
package unnamed;

import android.view.SurfaceHolder;

/**
 * Base of the playback engines that VideoPlayer drives: the native DPlayer and the default engine
 * over android.media.MediaPlayer. setDataSource and setDisplay return 0 on success and an error
 * code otherwise.
 */
public abstract class MediaEngine {

	public interface OnErrorListener {
		boolean onError(int what, int extra);
	}

	public interface OnCompletionListener {
		void onCompletion();
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete();
	}

	public interface OnPreparedListener {
		void onPrepared();
	}

	public interface OnStartListener {
		void onPlaybackStart();
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(int percent);
	}

	public interface OnStopListener {
		void onStop();
	}

	public interface OnVideoSizeChangedListener {
		/**
		 * The engine is passed along with the new size, so one listener can tell which engine
		 * resized.
		 */
		void onVideoSizeChanged(MediaEngine engine, int width, int height);
	}

	public interface OnBufferingEndListener {
		/**
		 * Besides what and extra, the listener receives the engine the event came from.
		 */
		void onBufferingEnd(MediaEngine engine, int what, int extra);
	}

	/**
	 * path is the stream location, and a nonzero result is an error code.
	 */
	public abstract int setDataSource(String path);

	public abstract int setDisplay(SurfaceHolder holder);

	/**
	 * Called once the listeners are about to be set, before prepareAsync.
	 */
	public void setup() {
	}

	public abstract void prepareAsync();

	public abstract void start();

	public abstract void pause();

	public abstract void stop();

	public abstract void quit();

	public abstract void reset();

	public abstract void release();

	public abstract void seekTo(int msec);

	public abstract int getDuration();

	public abstract int getCurrentPosition();

	public abstract boolean isPlaying();

	public abstract int getVideoWidth();

	public abstract int getVideoHeight();

	public abstract void deleteSurface();

	public abstract void setOnCompletionListener(OnCompletionListener listener);

	public abstract void setOnBufferingEndListener(OnBufferingEndListener listener);

	public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	public abstract void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	public abstract void setOnPreparedListener(OnPreparedListener listener);

	public abstract void setOnErrorListener(OnErrorListener listener);

	public abstract void setOnStartListener(OnStartListener listener);
}
