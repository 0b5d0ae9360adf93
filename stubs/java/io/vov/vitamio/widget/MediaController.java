// Stand-in for Vitamio's MediaController (io.vov.vitamio.widget) as modified for this app: a bar
// over the video with play/pause, a seek bar, the time, and a full-screen button that reports to
// OnScreenChangedListener. This stand-in builds its views in code. Only the members the app calls,
// plus what VideoView needs.
package io.vov.vitamio.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Vitamio's controller shows in a PopupWindow over its anchor view; this stub is an ordinary view
 * that VideoView.setMediaController adds over the video in the same parent.
 */
public class MediaController extends FrameLayout {
	private static final int TIMEOUT = 3000;
	private MediaPlayerControl mPlayer;
	private final LinearLayout mBar;
	private final Button mPauseButton;
	private final Button mScreenButton;
	private final SeekBar mProgress;
	private final TextView mTime;
	private boolean mShowing;
	private boolean mDragging;
	private OnShownListener mShownListener;
	private OnHiddenListener mHiddenListener;
	private OnScreenChangedListener mScreenListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mFadeOut = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private final Runnable mShowProgress = new Runnable() {
		@Override
		public void run() {
			setProgress();
			if (mShowing && !mDragging && mPlayer != null && mPlayer.isPlaying()) {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public MediaController(Context context) {
		super(context);
		mBar = new LinearLayout(context);
		mBar.setOrientation(LinearLayout.HORIZONTAL);
		mBar.setGravity(Gravity.CENTER_VERTICAL);
		mBar.setBackgroundColor(Color.argb(0xAA, 0, 0, 0));
		mPauseButton = new Button(context);
		mPauseButton.setText("暂停");
		mPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						mPlayer.pause();
					} else {
						mPlayer.start();
					}
				}
				updatePausePlay();
				show();
			}
		});
		mProgress = new SeekBar(context);
		mProgress.setMax(1000);
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				mDragging = true;
				mHandler.removeCallbacks(mFadeOut);
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && mPlayer != null) {
					mPlayer.seekTo(mPlayer.getDuration() * progress / 1000L);
					setProgress();
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				mDragging = false;
				show();
			}
		});
		mTime = new TextView(context);
		mTime.setTextColor(Color.WHITE);
		mScreenButton = new Button(context);
		mScreenButton.setText("全屏");
		mScreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mScreenListener != null) {
					mScreenListener.onChanged();
				}
				show();
			}
		});
		mBar.addView(mPauseButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mBar.addView(mProgress, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		mBar.addView(mTime, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mBar.addView(mScreenButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(mBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));
		mBar.setVisibility(View.GONE);
		// A tap on the video area shows or hides the bar.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updatePausePlay();
	}

	public void setOnShownListener(OnShownListener l) {
		mShownListener = l;
	}

	public void setOnHiddenListener(OnHiddenListener l) {
		mHiddenListener = l;
	}

	public void setOnScreenChangedListener(OnScreenChangedListener l) {
		mScreenListener = l;
	}

	public boolean isShowing() {
		return mShowing;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateScreenButton(newConfig);
	}

	private void updateScreenButton(Configuration config) {
		mScreenButton.setText(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "退出全屏" : "全屏");
	}

	public void show() {
		updateScreenButton(getResources().getConfiguration());
		updatePausePlay();
		setProgress();
		mBar.setVisibility(View.VISIBLE);
		if (!mShowing) {
			mShowing = true;
			if (mShownListener != null) {
				mShownListener.onShown();
			}
		}
		mHandler.removeCallbacks(mShowProgress);
		mHandler.post(mShowProgress);
		mHandler.removeCallbacks(mFadeOut);
		mHandler.postDelayed(mFadeOut, TIMEOUT);
	}

	public void hide() {
		mHandler.removeCallbacks(mFadeOut);
		mHandler.removeCallbacks(mShowProgress);
		mBar.setVisibility(View.GONE);
		if (mShowing) {
			mShowing = false;
			if (mHiddenListener != null) {
				mHiddenListener.onHidden();
			}
		}
	}

	void toggle() {
		if (mShowing) {
			hide();
		} else {
			show();
		}
	}

	private void updatePausePlay() {
		mPauseButton.setText(mPlayer != null && mPlayer.isPlaying() ? "暂停" : "播放");
	}

	private void setProgress() {
		if (mPlayer == null || mDragging) {
			return;
		}
		long position = mPlayer.getCurrentPosition();
		long duration = mPlayer.getDuration();
		mProgress.setProgress(duration > 0 ? (int) (1000L * position / duration) : 0);
		mTime.setText(time(position) + "/" + time(Math.max(duration, 0)));
	}

	/**
	 * Always mm:ss, unlike Vitamio's time text, which adds hours: 3725000 ms shows here as 62:05.
	 */
	private static String time(long ms) {
		long s = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}

	public interface MediaPlayerControl {
		void start();

		void pause();

		long getDuration();

		long getCurrentPosition();

		void seekTo(long pos);

		boolean isPlaying();
	}

	public interface OnShownListener {
		void onShown();
	}

	public interface OnHiddenListener {
		void onHidden();
	}

	public interface OnScreenChangedListener {
		void onChanged();
	}
}
