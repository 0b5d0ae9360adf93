/*
 * Drives an on-screen playback controller view from a PlaybackControl. A tap toggles the view, and
 * show also queues message 1 to hide it after hideDelayMillis. While the view is shown, message 2
 * keeps refreshing the time label and seek bar. The seek bar runs on a 0–1000 scale: in mode 4 it
 * is mapped to and from the player's duration, and in the other modes it is held at 0. setPlayer
 * must come before a tap or show reaches playerControl, and controller, seekBar and the text views
 * are protected fields this class never assigns, so they must be filled in before use.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import galmevel.Media.PlayView;

import java.util.Formatter;
import java.util.Locale;

public class PlaybackController {
	/**
	 * Milliseconds from show until message 1 hides the controller, which is 5000.
	 */
	private static int hideDelayMillis = 5 * 1000;

	/**
	 * formatTime clears formatBuilder before each call, so the Formatter's output holds one time
	 * string at a time.
	 */
	Formatter formatter;
	StringBuilder formatBuilder;
	protected View controller;
	protected PlayView playView;
	protected PlaybackControl playerControl;

	protected int mode;

	protected boolean showing;
	protected TextView currentTimeView;
	protected TextView durationView;

	protected SeekBar seekBar;
	/**
	 * Position in ms from the last updateProgress; the handler uses it to time the next tick.
	 */
	private int cachedPosition;

	protected VisibilityListener visibilityListener;

	/**
	 * Called directly by handleTouch on each ACTION_UP rather than through a GestureDetector.
	 */
	private GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public final boolean onSingleTapUp(MotionEvent e) {
			if (controller != null) {
				// A tap shows the controller only when the player state is not 0 (UNPREPARED in
				// VideoPlayer). It does not schedule auto-hide; only show does that.
				if (!showing && playerControl.getState() != VideoPlayer.UNPREPARED) {
					controller.setVisibility(View.VISIBLE);
					controller.requestFocus();
					// Message 2 starts the refresh loop, which keeps running while the player is
					// playing.
					handler.sendEmptyMessage(2);
					updateProgress();
					showing = true;
				} else {
					// Reached either to toggle a shown controller off or when the player is still
					// unprepared; hide also cancels the refresh loop.
					hide();
				}
			}
			return true;
		}
	};


	public interface PlaybackControl {
		public void seekTo(int pos);

		public int getDuration();

		public int getCurrentPosition();

		public boolean isPlaying();

		public int getBufferPercentage();

		public SurfaceView getView();

		public int getState();
	}

	public interface VisibilityListener  {
		public void onHide();
	}

	public PlaybackController(int mode) {
		this.mode = mode;
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
	}

	/**
	 * getView must return a PlayView or the cast throws; with a null player, playView keeps its
	 * earlier value.
	 */
	public final void setPlayer(PlaybackControl player) {
		this.playerControl = player;
		if (this.playerControl != null) {
			playView = (PlayView) this.playerControl.getView();
		}
		if (playView == null) {
		}
	}

	/**
	 * Only the lift of a finger is checked, so the end of a drag also counts as a tap.
	 */
	public final void handleTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			tapListener.onSingleTapUp(event);
		}
	}

	/**
	 * Message 1 is left queued; when it fires later it finds showing false and does nothing.
	 */
	public void hide() {
		if (controller != null)
			controller.setVisibility(View.GONE);
		handler.removeMessages(2);
		showing = false;
	}

	/**
	 * Unlike the tap path, this does not check controller for null.
	 */
	public void show() {
		controller.setVisibility(View.VISIBLE);
		controller.requestFocus();
		updateProgress();
		handler.sendEmptyMessage(2);
		// The message is obtained before removeMessages(1), and it is not queued yet, so it
		// survives. Calling show again restarts the 5 s hide timer.
		final Message msg = handler.obtainMessage(1);
		handler.removeMessages(1);
		handler.sendMessageDelayed(msg, hideDelayMillis);
		showing = true;
	}

	/**
	 * VideoPlayer reports -1 while the duration is unknown, which formatTime turns into 00:00.
	 */
	public final void updateDuration() {
		if (mode == 4 && playerControl != null && durationView != null) {
			durationView.setText(formatTime(playerControl.getDuration()));
		}
	}

	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int pos = updateProgress();
				if (playerControl != null && playerControl.isPlaying()) {
					msg = obtainMessage(2);
					// Aligns the next tick to the next whole second: at pos 2350 the delay is 650,
					// so it fires near 3000.
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			case 1:
				if (showing && controller!=null) {
					handler.removeMessages(2);
					hide();
					showing = false;
				}
			default:
				break;
			}
		}
	};

	/**
	 * Returns 0 without a player; without a seekBar it returns the cachedPosition from the last
	 * refresh without reading a new one.
	 */
	private int updateProgress() {
		if (playerControl == null) {
			return 0;
		}
		if (seekBar != null) {
			cachedPosition = 0;
			cachedPosition = playerControl.getCurrentPosition();
			if (currentTimeView != null) {
				currentTimeView.setText(formatTime(cachedPosition));
			}
			switch (mode) {
			case 4:
				final int duration = playerControl.getDuration();
				if (duration > 0) {
					// use long to avoid overflow
					final long pos = 1000L * cachedPosition / duration;
					seekBar.setProgress((int) pos);
				}
				final int percent = playerControl.getBufferPercentage();
				// Buffer percent 0–100 is scaled to the bar's 0–1000 range: 47% becomes 470.
				seekBar.setSecondaryProgress(percent * 10);
				break;
			default:
				seekBar.setProgress(0);
			}
		}

		return cachedPosition;
	}

	/**
	 * Does nothing until seekBar is set; the max of 1000 matches the scaling in updateProgress and
	 * onProgressChanged.
	 */
	protected final void setupSeekBar() {
		if (seekBar != null) {
			seekBar.setMax(1000);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
					updateProgress();
					handler.sendEmptyMessage(2);
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
					// Stops refresh ticks while dragging so they do not move the thumb under the
					// finger.
					handler.removeMessages(2);
				}

				@Override
				public final void onProgressChanged(SeekBar bar, int progress,
						boolean fromuser) {
					// setProgress calls from updateProgress arrive with fromuser false, so they
					// never trigger a seek.
					if (!fromuser) {
						return;
					}
					switch (mode) {
					// In modes 2 and 5, user drags snap back to 0 and no seek is made.
					case 2:
					case 5:
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						break;
					case 4:
						if (playerControl != null) {
							// For example, progress 250 of a 3,600,000 ms duration seeks to
							// 900,000 ms.
							long newposition = (long) playerControl
									.getDuration() * progress / 1000L;
							playerControl.seekTo((int) newposition); // use long to avoid overflow
							if (currentTimeView != null) {
								currentTimeView
										.setText(formatTime((int) newposition));
							}
						}
						break;
					default:
						break;
					}
				}
			});
		}
	}

	/**
	 * 3,725,000 ms gives 1:02:05, and 125,000 ms gives 02:05, because hours are shown only when
	 * above 0.
	 */
	private String formatTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		formatBuilder.setLength(0);
		return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes,
				seconds).toString() : formatter.format("%02d:%02d", minutes,
				seconds).toString();
	}

	public final void setVisibilityListener(VisibilityListener listener) {
		this.visibilityListener = listener;
	}
}
