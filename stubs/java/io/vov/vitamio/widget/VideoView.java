// Stand-in for Vitamio's VideoView (io.vov.vitamio.widget), the surface that plays a stream or a
// local file. This stand-in plays through android.media.MediaPlayer: it opens the path once the
// surface exists, starts when prepared, and keeps the position when the surface goes away. Only
// the members the app calls, plus what its MediaController needs.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {
	private static final String TAG = "VideoView";
	private String mPath;
	private SurfaceHolder mSurfaceHolder;
	private android.media.MediaPlayer mPlayer;
	private boolean mPrepared;
	private int mSeekWhenPrepared;
	private MediaController mController;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;

	public VideoView(Context context) {
		super(context);
		init();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				mSurfaceHolder = holder;
				openVideo();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				mSurfaceHolder = null;
				if (mPlayer != null && mPrepared) {
					mSeekWhenPrepared = mPlayer.getCurrentPosition();
				}
				release();
			}
		});
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setVideoPath(String path) {
		mPath = path;
		mSeekWhenPrepared = 0;
		openVideo();
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	/** Width and height of the view in pixels; -1 fills the parent. */
	public void setVideoScale(int width, int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
	}

	/** The controller is laid over the video, in the same parent. */
	public void setMediaController(MediaController controller) {
		if (mController != null && mController != controller) {
			mController.hide();
		}
		mController = controller;
		controller.setMediaPlayer(this);
		// Adds the controller only if the video already has a parent and the controller has none;
		// Vitamio instead anchors a popup to the view.
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null && controller.getParent() == null) {
			parent.addView(controller, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	private void openVideo() {
		if (mPath == null || mSurfaceHolder == null) {
			return;
		}
		release();
		try {
			mPlayer = new android.media.MediaPlayer();
			mPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(android.media.MediaPlayer mp) {
					mPrepared = true;
					if (mOnPreparedListener != null) {
						mOnPreparedListener.onPrepared(new MediaPlayer(mp));
					}
					if (mSeekWhenPrepared > 0) {
						mp.seekTo(mSeekWhenPrepared);
					}
					// Playback always starts once prepared, whereas Vitamio's VideoView starts
					// only if start() was requested.
					mp.start();
					if (mController != null) {
						mController.show();
					}
				}
			});
			mPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
					Log.e(TAG, "error " + what + "," + extra + " playing " + mPath);
					mPrepared = false;
					// Returning true only logs the error; the library's VideoView shows an error
					// dialog when no error listener is set.
					return true;
				}
			});
			mPlayer.setDataSource(mPath);
			mPlayer.setDisplay(mSurfaceHolder);
			mPlayer.setScreenOnWhilePlaying(true);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "cannot open " + mPath, e);
			release();
		}
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Toggles the bar on any touch, even before the player is prepared; the library toggles
		// only while in a playback state.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mController != null) {
			mController.toggle();
		}
		return true;
	}

	@Override
	public void start() {
		if (mPlayer != null && mPrepared) {
			mPlayer.start();
		}
	}

	@Override
	public void pause() {
		if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	@Override
	public long getDuration() {
		return mPlayer != null && mPrepared ? mPlayer.getDuration() : -1;
	}

	@Override
	public long getCurrentPosition() {
		return mPlayer != null && mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(long msec) {
		if (mPlayer != null && mPrepared) {
			mPlayer.seekTo((int) msec);
		}
	}

	@Override
	public boolean isPlaying() {
		return mPlayer != null && mPrepared && mPlayer.isPlaying();
	}
}
