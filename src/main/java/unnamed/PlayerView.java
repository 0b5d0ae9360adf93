/*
 * Builds the video screen's control overlay inside the given root layout and keeps it in step with
 * the player and the screen's handler. The constructor lays out a top bar and a bottom bar in a
 * full-screen panel that it stores as the inherited controller, adds a logo view to the root, and
 * starts a thread that loads the channel's logo ad. Actions on the controls stamp
 * lastActivityTime, and hideTask uses that time to hide the panel once the controls have been idle
 * for 5 s. A share tap sets waiting and asks the screen's handler for the share image, which comes
 * back through showBitmapPreview as an overlay that a tap or Back removes; release detaches all of
 * it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import galmevel.MediaPlay.GalmevelEnvironment;
import galmevel.MediaPlay.VideoActivity;
import galmevel.ad.AdView;
import galmevel.ad.TitleView;

/**
 * The video screen's control bar: exit and the channel name on top; play/pause, time, the seek bar
 * (seekable in mode 4 only) and the volume at the bottom. Play/pause, refresh, show-controls and
 * share-image requests go to the screen's handler; exit calls the visibility listener's onHide.
 * The title is the title ad (TitleView); the channel's logo ad shows in the top right corner.
 */
public class PlayerView extends PlaybackController {
	/**
	 * Idle time in milliseconds before hideTask hides the controls; startHideTimer also uses it as
	 * its first delay.
	 */
	private static final int HIDE_DELAY = 5000;

	private final Activity activity;
	private final RelativeLayout root;
	private final Handler activityHandler;
	private final Channel channel;
	private final Handler handler = new Handler();
	private final AudioManager audioManager;
	private final ImageView playButton;
	private final SeekBar volumeBar;
	private final TitleView titleView;
	private final ImageView logoView;
	private RelativeLayout previewLayout;
	private AdView.OnAdListener adListener;
	private ErrorEventHub.ErrorListener errorListener;
	/**
	 * Set by the share tap and cleared by showBitmapPreview or stopWaiting, so isWaiting tells the
	 * screen a share image has been requested but not yet shown.
	 */
	private boolean waiting;
	/**
	 * While true, showControls does nothing, so the overlay set through setOverlayShown keeps the
	 * controls hidden.
	 */
	private boolean overlayShown;

	/** Time of the user's last action on the controls; they hide 5 s after it. */
	public long lastActivityTime;

	/**
	 * May be called on the loader thread, both from the constructor's thread and from the cache's
	 * callback, so the image is posted to logoView's thread. Only the first drawable is used, and
	 * a null array or null first entry leaves the corner empty.
	 */
	private final DrawableFileCache.DrawableCallback logoCallback = new DrawableFileCache.DrawableCallback() {
		@Override
		public void onDrawablesLoaded(int type, Object request, final Drawable[] drawables) {
			if (drawables != null && drawables[0] != null)
				logoView.post(new Runnable() {
					@Override
					public void run() {
						logoView.setImageDrawable(drawables[0]);
					}
				});
		}
	};

	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			// The timer does not restart on each action; it checks how long the controls have been
			// idle. For example, if the last action was 2 s before it runs, idle is 2000, so it
			// reposts itself for 3000 ms more instead of hiding.
			long idle = System.currentTimeMillis() - lastActivityTime;
			if (idle >= HIDE_DELAY)
				hide();
			else
				handler.postDelayed(this, HIDE_DELAY - idle);
		}
	};

	public PlayerView(Activity activity, int mediaType, RelativeLayout root, Handler activityHandler, Channel channel) {
		super(mediaType);
		this.activity = activity;
		this.root = root;
		this.activityHandler = activityHandler;
		this.channel = channel;
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		RelativeLayout panel = new RelativeLayout(activity);
		// Stored in the inherited field so the base class's show and hide act on this panel, and
		// so release can remove it from root.
		controller = panel;

		// top bar: exit, channel name, share
		LinearLayout top = new LinearLayout(activity);
		top.setBackgroundColor(0x99000000);
		top.setGravity(Gravity.CENTER_VERTICAL);
		Button exitButton = new Button(activity);
		exitButton.setText(ResourceHelper.getString(8));
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (visibilityListener != null)
					visibilityListener.onHide();
			}
		});
		top.addView(exitButton);
		TextView title = new TextView(activity);
		title.setTextColor(Color.WHITE);
		title.setText(channel != null ? channel.name : null);
		titleView = new TitleView(activity);
		titleView.setChannel(channel);
		titleView.addView(title);
		top.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// The share icon is added only outside media type 4 and only when the channel has a
		// non-empty share image URL, so a null channel gets no share button.
		if (mediaType != 4 && channel != null && channel.shareImageUrl != null && channel.shareImageUrl.length() > 0) {
			ImageView shareButton = new ImageView(activity);
			shareButton.setImageBitmap(ResourceHelper.getBitmap("galmevel_audio_share_normal.png"));
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lastActivityTime = System.currentTimeMillis();
					// Message 11 goes to the screen's handler; the result is expected back through
					// showBitmapPreview, which clears this flag.
					waiting = true;
					PlayerView.this.activityHandler.sendEmptyMessage(11);
				}
			});
			top.addView(shareButton);
		}
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		panel.addView(top, topParams);

		// bottom bar: play/pause, time, seek bar, duration, volume
		LinearLayout bottom = new LinearLayout(activity);
		bottom.setBackgroundColor(0x99000000);
		bottom.setGravity(Gravity.CENTER_VERTICAL);
		playButton = new ImageView(activity);
		playButton.setImageBitmap(ResourceHelper.getBitmap("galmevel_audio_pause"));
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastActivityTime = System.currentTimeMillis();
				// The icon is flipped here, before the screen handles the message. With no
				// playerControl the tap counts as not playing and sends RESTART; refresh later
				// sets the icon from the real player state.
				if (playerControl != null && playerControl.isPlaying()) {
					PlayerView.this.activityHandler.sendEmptyMessage(VideoActivity.PAUSE);
					playButton.setImageBitmap(ResourceHelper.getBitmap("galmevel_audio_play"));
				} else {
					PlayerView.this.activityHandler.sendEmptyMessage(VideoActivity.RESTART);
					playButton.setImageBitmap(ResourceHelper.getBitmap("galmevel_audio_pause"));
				}
			}
		});
		int size = DimenHelper.dipToPx(activity, 40);
		bottom.addView(playButton, new LinearLayout.LayoutParams(size, size));
		currentTimeView = new TextView(activity);
		currentTimeView.setTextColor(Color.WHITE);
		currentTimeView.setText(ResourceHelper.getString(10));
		bottom.addView(currentTimeView);
		seekBar = new SeekBar(activity);
		bottom.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		durationView = new TextView(activity);
		durationView.setTextColor(Color.WHITE);
		durationView.setText(ResourceHelper.getString(10));
		bottom.addView(durationView);
		volumeBar = new SeekBar(activity);
		// The bar's range is the music stream's own volume steps, so a bar position maps one to
		// one to a stream volume index.
		volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags change the volume. setProgress from refresh or setVolume also
				// triggers this callback with fromUser false, and without the check it would write
				// the same value back to the stream.
				if (fromUser) {
					lastActivityTime = System.currentTimeMillis();
					// Flag 0 sets the volume without showing the system volume UI or playing a
					// sound.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		bottom.addView(volumeBar, new LinearLayout.LayoutParams(DimenHelper.dipToPx(activity, 100),
				LinearLayout.LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		panel.addView(bottom, bottomParams);

		// logo ad, loaded from the ad store and the image cache as the other ads load theirs
		logoView = new ImageView(activity);
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// The logo is added to root before the panel, which is added last, so the panel is drawn
		// above the logo when both overlap.
		root.addView(logoView, logoParams);
		// Loading runs off the UI thread. A drawable already in the cache goes straight to
		// logoCallback; otherwise the cache is asked to fetch it and call logoCallback later. With
		// no logo ad for this channel id, or no cache, the corner stays empty.
		new Thread() {
			@Override
			public void run() {
				AdManager.getInstance().getAdSource(String.valueOf(PlayerView.this.channel.type));
				AdLogoItem logo = AdManager.getInstance().getLogoAd(PlayerView.this.channel.id);
				DrawableFileCache cache = GalmevelEnvironment.getDrawableCache();
				if (logo == null || cache == null)
					return;
				Drawable[] drawables = cache.loadDrawables(DrawableFileCache.DRAWABLE_TYPE_AD_LOGO, logo);
				if (drawables != null)
					logoCallback.onDrawablesLoaded(DrawableFileCache.DRAWABLE_TYPE_AD_LOGO, logo, drawables);
				else
					cache.requestImage(DrawableFileCache.DRAWABLE_TYPE_AD_LOGO, logo, logoCallback);
			}
		}.start();

		setupSeekBar();
		// The panel starts hidden; it appears only through showControls or the MENU key.
		panel.setVisibility(View.GONE);
		root.addView(panel, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
	}

	public void setOnAdListener(AdView.OnAdListener listener) {
		adListener = listener;
		// The title view gets the same listener, so ad events from the title ad reach whoever set
		// it.
		titleView.setOnAdListener(listener);
	}

	public void setErrorListener(ErrorEventHub.ErrorListener listener) {
		errorListener = listener;
	}

	public void showControls() {
		// Shows the panel but does not start the hide timer; the caller arranges that through
		// startHideTimer.
		if (overlayShown)
			return;
		lastActivityTime = System.currentTimeMillis();
		show();
		updateDuration();
		refresh();
	}

	public void hideControls() {
		// Cancelling the pending hideTask keeps a timer from an earlier show from running after
		// the controls have been hidden by hand.
		handler.removeCallbacks(hideTask);
		hide();
	}

	public boolean isControlsShown() {
		return showing;
	}

	/**
	 * Hides the controls 5 s after the last action on them.
	 */
	public void startHideTimer() {
		lastActivityTime = System.currentTimeMillis();
		// Removing before posting keeps at most one hideTask pending, however often this is
		// called.
		handler.removeCallbacks(hideTask);
		handler.postDelayed(hideTask, HIDE_DELAY);
	}

	/**
	 * Shows the share image with its text over the video; a tap closes it.
	 */
	public void showBitmapPreview(Bitmap image, PreviewImage text) {
		waiting = false;
		// Any earlier preview is removed first, so at most one preview overlay is in root at a
		// time.
		closePreview();
		previewLayout = new RelativeLayout(activity);
		previewLayout.setBackgroundColor(0xCC000000);
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		ImageView imageView = new ImageView(activity);
		imageView.setImageBitmap(image);
		box.addView(imageView);
		if (text != null) {
			TextView textView = new TextView(activity);
			textView.setTextColor(Color.WHITE);
			// Title and text go on separate lines. For example, the block "Final\nTonight
			// 20:00#00000020" parsed by MicroVideoApi shows "Final" above "Tonight 20:00"; with no
			// title only the text shows.
			textView.setText(text.title != null ? text.title + "\n" + text.text : text.text);
			box.addView(textView);
		}
		RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		boxParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		previewLayout.addView(box, boxParams);
		previewLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePreview();
				// After a tap closes the preview, the screen's handler also gets message 9, which
				// a Back press does not send.
				activityHandler.sendEmptyMessage(9);
			}
		});
		root.addView(previewLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		activityHandler.sendEmptyMessage(VideoActivity.REFRESH);
	}

	private void closePreview() {
		// Does nothing when no preview is shown, so REFRESH is sent only when an overlay was
		// actually removed.
		if (previewLayout != null) {
			root.removeView(previewLayout);
			previewLayout = null;
			activityHandler.sendEmptyMessage(VideoActivity.REFRESH);
		}
	}

	public void setVolume(int volume) {
		volumeBar.setProgress(volume);
	}

	/** True while a share image is being fetched. */
	public boolean isWaiting() {
		return waiting;
	}

	public void stopWaiting() {
		waiting = false;
	}

	/**
	 * MENU shows or hides the controls; Back closes the share image. Other keys are left to the
	 * screen.
	 */
	public boolean handleKey(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (showing)
				hideControls();
			else
				showControls();
			return true;
		}
		// Back is consumed only while a preview is open; otherwise it falls through with false so
		// the screen can handle it, for example to leave.
		if (keyCode == KeyEvent.KEYCODE_BACK && previewLayout != null) {
			closePreview();
			return true;
		}
		return false;
	}

	public boolean isMenuShown() {
		// This view has no menu, so it always reports false.
		return false;
	}

	public boolean isPanelShown() {
		return previewLayout != null;
	}

	/**
	 * While the host's overlay is shown, the controls stay hidden.
	 */
	public void setOverlayShown(boolean shown) {
		overlayShown = shown;
		// Clearing the flag does not bring the controls back; they stay hidden until the next
		// showControls.
		if (shown)
			hideControls();
	}

	/**
	 * Brings the play button and the volume up to date with the player.
	 */
	public void refresh() {
		boolean playing = playerControl != null && playerControl.isPlaying();
		playButton.setImageBitmap(ResourceHelper.getBitmap(playing ? "galmevel_audio_pause" : "galmevel_audio_play"));
		// Reads the stream volume again, so changes made outside this bar, such as with the
		// hardware keys, show up on the next refresh.
		volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	public void release(boolean userExit) {
		// Removing all callbacks also cancels a pending hideTask, so it cannot run on a view that
		// has been detached.
		handler.removeCallbacksAndMessages(null);
		hide();
		closePreview();
		root.removeView(controller);
		root.removeView(logoView);
	}
}
