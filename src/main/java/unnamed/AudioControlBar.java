/*
 * Builds and drives a bottom playback bar for an audio screen: exit, volume down/up and share
 * buttons, a time label and a seek bar, plus a centered play/pause button, a login panel and an
 * OAuth view layered into the caller's parentLayout. One Handler runs self-rescheduling loops:
 * REFRESH_PROGRESS polls the player's position about once a second and posts seek-bar and label
 * updates, while REFRESH_TIME counts up an elapsed clock in mode 1. The public player field is
 * never set here; until a caller assigns it, refreshPosition reports 0 and showControls leaves the
 * duration unchanged. Sharing runs from the share button through setShareVisible to a
 * PlayControlView, which may open the login panel; its buttons start OAuth, whose callbacks
 * restore the bar or refresh the share panel.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import galmevel.MediaPlay.AudioActivity;
import galmevel.MediaPlay.GalmevelEnvironment;
import galmevel.viewController.OauthController;
import galmevel.viewController.OauthController.OnActivityFinishListener;
import galmevel.viewController.OauthController.OnOauthLoginCancelListener;
import galmevel.viewController.OauthController.OnOauthLoginFailedListener;
import galmevel.viewController.OauthController.OnOauthLoginSuccessListener;

import unnamed.ErrorEventHub.ErrorListener;
import unnamed.PlayControlView.ShareListener;
import unnamed.PlayControlView.WeiboPanelListener;

import java.util.Formatter;
import java.util.Locale;

public final class AudioControlBar {
	/**
	 * Callback fired from the exit button's click after the player stop has been queued on a
	 * background task, so it does not wait for the stop to finish.
	 */
	public interface ExitListener {
		void onExit();
	}
	
	/**
	 * Handler message codes; each case in handleMessage is picked by these values, so two
	 * constants with one value reach the same case.
	 */
	private static final int REFRESH_PROGRESS = 0x0002;
	private static final int CONTROL_BAR_HIDE = 1;
	private static final int REFRESH_TIME = 3;
	private static final int SHOW_CONTROL_BAR = 4;
	/**
	 * Shares the value 4 with SHOW_CONTROL_BAR, so a SHARE_FAILED message is handled by the
	 * SHOW_CONTROL_BAR case and simply makes the bar visible again.
	 */
	private static final int SHARE_FAILED = 4;

	Context context;
	RelativeLayout controlBar;
	RelativeLayout parentLayout;
	Channel media;
	public PlaybackService player;
	/**
	 * Count-up clock for mode 1, in milliseconds; REFRESH_TIME shows it and then adds 1000, so the
	 * first tick after startTimer shows 00:00.
	 */
	long elapsedMillis = 0;
	boolean timerStopped = true;
	/**
	 * Track length used to scale the seek bar; stays 0 in mode 1 or while no player is bound, and
	 * every division by it is guarded or yields 0.
	 */
	int durationMillis = 0;
	/**
	 * Read by the CONTROL_BAR_HIDE case; nothing shown here sets it true, so that case acts only
	 * after a caller raises it.
	 */
	public boolean hideScheduled = false;
	int playerMode; // 1-live, 3-audio

	ImageView exitButton;
	SeekBar progressBar;
	TextView timeText;
	private ImageView shareButton;
	private ImageView soundDownButton;
	private ImageView soundUpButton;
	/**
	 * Shared buffer behind formatter; each format call appends, so every caller resets its length
	 * to 0 first.
	 */
	private StringBuilder formatBuilder;
	private Formatter formatter;
	public ExitListener exitListener;
	public ImageView playButton;
	AudioManager audioManager;
	PlayControlView sharePanel;
	LoginView weiboPanel;
	private RelativeLayout loginContainer;
	private ImageView cacheImage;
	private OnOauthLoginSuccessListener loginSuccessListener = new OnOauthLoginSuccessListener() {
		@Override
		public void onOauthSuccess() {
			// Only refreshes when the share panel already exists; marks it showing again because
			// setShareVisible may have cleared shareShowing while sign-in was pending.
			if (sharePanel != null) {
				shareShowing = true;
				sharePanel.refreshShare();
			}
		}
	};
	private OnOauthLoginFailedListener loginFailedListener = new OnOauthLoginFailedListener() {
		@Override
		public void onOauthFailed() {
			controlBar.setVisibility(View.VISIBLE);
		}
	};
	private OnOauthLoginCancelListener loginCancelListener = new OnOauthLoginCancelListener() {
		@Override
		public void onOauthCancel() {
			controlBar.setVisibility(View.VISIBLE);
			// The web view is detached from the OAuth view before loading stops, so a cancelled
			// sign-in leaves no page behind.
			WebView authWebView = oauthController.getWebView();
			if (authWebView != null) {
				((RelativeLayout)oauthController.getView()).removeView(authWebView);
				authWebView.stopLoading();
			}
		}
	};
	private OnActivityFinishListener activityFinishListener = new OnActivityFinishListener() {
		@Override
		public boolean isFinish() {
			// The context must be an AudioActivity or this cast throws; the OAuth controller uses
			// it to learn whether the host screen has stopped.
			return ((AudioActivity)context).isStopped();
		}
	};
	public ErrorListener forwardListener;
	private ShareListener shareListener = new ShareListener() {
		@Override
		public void onShare() {
			StatsReporter.instance.onEventEnd("Share");
			// setShareVisible(false) already shows the bar; the following line only repeats that.
			setShareVisible(false);
			controlBar.setVisibility(View.VISIBLE);
		}
	};
	private WeiboPanelListener weiboPanelListener = new WeiboPanelListener() {
		@Override
		public boolean onShow() {
			// Returning true when any of accounts 1 to 5 is signed in tells the share panel it can
			// go on; only when none are does this build and show the login panel and return false.
			if (AccountManager.getInstance().getWeibo(1).isLoggedIn() || AccountManager.getInstance().getWeibo(2).isLoggedIn()
					|| AccountManager.getInstance().getWeibo(3).isLoggedIn() || AccountManager.getInstance().getWeibo(4).isLoggedIn() 
					|| AccountManager.getInstance().getWeibo(5).isLoggedIn()) {
				return true;
			}
			// The login panel is built once and reused; it must exist before setLoginVisible is
			// called, which this branch guarantees.
			if (weiboPanel == null) {
				weiboPanel = new LoginView(context);
				weiboPanel.setWeiboLoginListener1(weiboLoginListener1);
				weiboPanel.setWeiboLoginListener2(weiboLoginListener2);
				weiboPanel.setWeiboCloseListener(weiboCloseListener);
				weiboPanel.setWeiboLoginListener3(weiboLoginListener3);
				weiboPanel.setWeiboLoginListener4(weiboLoginListener4);
				weiboPanel.setWeiboLoginListener5(weiboLoginListener5);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				parentLayout.addView(weiboPanel.getView(), layoutParams);
			}
			setLoginVisible(true);
			return false;
		}
	};
	/**
	 * Public flags a host can read to know which overlay is up; setLoginVisible and
	 * setShareVisible keep them in step with visibility.
	 */
	public boolean loginShowing = false;
	public boolean shareShowing = false;
	public OauthController oauthController;
	private ErrorListener shareResultListener = new ErrorListener() {
		@Override
		public void onError(int ERROR_TYPE, int EXTRA_CODE, final String MESSAGE) {
			// Errors are forwarded first, then the bar is restored through the handler and the
			// share timing event is closed.
			if (forwardListener != null) {
				forwardListener.onError(ERROR_TYPE, EXTRA_CODE, MESSAGE);
			}
			handler.sendEmptyMessage(SHARE_FAILED);
			StatsReporter.instance.onEventEnd("Share");
		}
	};
public Handler handler = new Handler() {
	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case REFRESH_PROGRESS: {
			// Clearing pending ticks first keeps exactly one refresh loop alive even when
			// showControls, the seek bar and this case all post the message.
			handler.removeMessages(REFRESH_PROGRESS);
			int position = refreshPosition();
			// Schedules the next tick on the next whole second of playback: a position of 12345 ms
			// gives a delay of 1000 - 345 = 655 ms.
			int delayMillis = 1000 - (position % 1000);
			handler.sendEmptyMessageDelayed(REFRESH_PROGRESS, delayMillis);
			break;
		}
		case CONTROL_BAR_HIDE: {
			// Hiding only the play button, then restarting the progress loop with a fresh tick;
			// the flag is cleared so a stale message does nothing.
			if (hideScheduled && playButton != null) {
				handler.removeMessages(REFRESH_PROGRESS);
				playButton.setVisibility(View.GONE);
				hideScheduled = false;
				handler.sendEmptyMessage(REFRESH_PROGRESS);
			}
			break;
		}
		case REFRESH_TIME: {
			String durationText = "";
			// The cast applies before the division, so elapsedMillis is narrowed to int and then
			// turned into whole seconds.
			int seconds = (int) elapsedMillis / 1000;
			int mSecons = seconds % 60;
			int minutes = (seconds / 60) % 60;
			int hours = seconds / 3600;


			formatBuilder.setLength(0);
			// The hour field appears only from one hour up: 3725 s gives 1:02:05 and 125 s gives
			// 02:05.
			if (hours > 0) {
				durationText = formatter.format("%d:%02d:%02d", hours, minutes, mSecons).toString();
			} else {
				durationText = formatter.format("%02d:%02d", minutes, mSecons).toString();
			}

			timeText.setText(durationText);
			elapsedMillis += 1000;
			// The loop continues only while the timer runs; nothing here stops it once startTimer
			// has started it.
			if (!timerStopped)
				handler.sendEmptyMessageDelayed(REFRESH_TIME, 1000);

			break;
		}
		case SHOW_CONTROL_BAR: {
			controlBar.setVisibility(View.VISIBLE);
			break;
		}
		default:
			break;
		}
	}	
};
	/**
	 * Builds the whole view tree up front; parentLayout may be null, in which case the bar is
	 * built but not attached and the login container, cache image and OAuth controller are not
	 * created.
	 */
	public AudioControlBar(Channel media, Context context, int playerMode, RelativeLayout parentLayout) {
		this.context = context;
		this.playerMode = playerMode;
		this.parentLayout = parentLayout;
		this.media = media;

		controlBar = new RelativeLayout(this.context);
		RelativeLayout barLayout = new RelativeLayout(this.context);
		// The bar is a fixed 100 dp strip; the 70 dp bottom row sits at its foot and the seek bar
		// stacks above that row.
		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, DimenHelper.dipToPx(this.context, 100));
		barLayout.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_audio_bottom.png"));
		controlBar.addView(barLayout, barParams);
		
		RelativeLayout bottomLayout = new RelativeLayout(this.context);
		// Fixed ids let the RelativeLayout rules below place views with LEFT_OF, RIGHT_OF and
		// ABOVE; the ids must stay distinct within each layout.
		bottomLayout.setId(105);
		bottomLayout.setGravity(Gravity.BOTTOM);
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, DimenHelper.dipToPx(this.context, 70));
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		barLayout.addView(bottomLayout, bottomParams);

		RelativeLayout.LayoutParams params;

		exitButton = new ImageView(this.context);
		exitButton.setId(101);
		exitButton.setImageBitmap(ResourceHelper.getBitmap("galmevel_audio_exit_normal.png"));
		params = new RelativeLayout.LayoutParams(DimenHelper.dipToPx(this.context, 50), DimenHelper.dipToPx(this.context, 50));
		params.setMargins(DimenHelper.dipToPx(this.context, 20), 0, 0, DimenHelper.dipToPx(this.context, 12));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		bottomLayout.addView(exitButton, params);
		
		shareButton = new ImageView(this.context);
		shareButton.setId(102);
		shareButton.setImageBitmap(ResourceHelper.getBitmap("galmevel_audio_share_normal.png"));
		params = new RelativeLayout.LayoutParams(DimenHelper.dipToPx(this.context, 50), DimenHelper.dipToPx(this.context, 50));
		params.setMargins(DimenHelper.dipToPx(this.context, 3), 0, DimenHelper.dipToPx(this.context, 20), DimenHelper.dipToPx(this.context, 12));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		bottomLayout.addView(shareButton, params);
		
		soundUpButton = new ImageView(this.context);
		soundUpButton.setId(103);
		soundUpButton.setImageBitmap(ResourceHelper.getBitmap("galmevel_audio_sound_inc_normal.png"));
		params = new RelativeLayout.LayoutParams(DimenHelper.dipToPx(this.context, 50), DimenHelper.dipToPx(this.context, 50));
		params.setMargins(DimenHelper.dipToPx(this.context, 3), 0, DimenHelper.dipToPx(this.context, 3), DimenHelper.dipToPx(this.context, 12));
		// Buttons chain right to left: share at the right edge, volume up left of it, volume down
		// left of that.
		params.addRule(RelativeLayout.LEFT_OF, shareButton.getId());
		bottomLayout.addView(soundUpButton, params);
		
		soundDownButton = new ImageView(this.context);
		soundDownButton.setId(104);
		soundDownButton.setImageBitmap(ResourceHelper.getBitmap("galmevel_audio_sound_dec_normal.png"));
		params = new RelativeLayout.LayoutParams(DimenHelper.dipToPx(this.context, 50), DimenHelper.dipToPx(this.context, 50));
		params.setMargins(DimenHelper.dipToPx(this.context, 3), 0, DimenHelper.dipToPx(this.context, 3), DimenHelper.dipToPx(this.context, 12));
		params.addRule(RelativeLayout.LEFT_OF, soundUpButton.getId());
		bottomLayout.addView(soundDownButton, params);


		timeText = new TextView(this.context);
		timeText.setText(ResourceHelper.getString(10));
		timeText.setGravity(Gravity.CENTER);
		timeText.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_audio_time_background.png"));
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DimenHelper.dipToPx(this.context, 30));
		params.addRule(RelativeLayout.LEFT_OF, soundDownButton.getId());
		// The label stretches between the exit button and volume down, so it takes whatever width
		// is left in the row.
		params.addRule(RelativeLayout.RIGHT_OF, exitButton.getId());
		params.setMargins(DimenHelper.dipToPx(this.context, 3), DimenHelper.dipToPx(this.context, 6), 0, DimenHelper.dipToPx(this.context, 5));

		bottomLayout.addView(timeText, params);
		progressBar = new SeekBar(this.context);
		progressBar.setId(100);
		params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, DimenHelper.dipToPx(this.context, 19));
		params.setMargins(DimenHelper.dipToPx(this.context, 15), DimenHelper.dipToPx(this.context, 6), DimenHelper.dipToPx(this.context, 15), 0);
		params.addRule(RelativeLayout.ABOVE, bottomLayout.getId());

		barLayout.addView(progressBar, params);

		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());


		
		playButton = new ImageView(this.context);
		// Mode 1 hides the play button; mode 3 shows it and toggles pause/play on click, swapping
		// the image before the remote call.
		if (playerMode == 1) {
			playButton.setVisibility(View.GONE);
		} else if (playerMode == 3) {
			playButton.setVisibility(View.VISIBLE);
			playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
						if(player.isPlaying()) {
							playButton.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_audio_play"));
							player.pause();
						} else {
							playButton.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_audio_pause"));
							player.play();
						}
					} catch (RemoteException e) {
                    }
                }
            });
		}
		// Repeats the same setup, so in mode 3 this second listener replaces the first one.
		if (playerMode == 1) {
			playButton.setVisibility(View.GONE);
		} else if (playerMode == 3) {
			playButton.setVisibility(View.VISIBLE);
			playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
						if(player.isPlaying()) {
							playButton.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_audio_play"));
							player.pause();
						} else {
							playButton.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_audio_pause"));
							player.play();
						}
					} catch (RemoteException e) {
                    }
                }
            });
		}
		// Must follow the progressBar creation, since setupSeekBar dereferences it.
		setupSeekBar();

		exitButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					exitButton.setImageBitmap(ResourceHelper.getBitmap("galmevel_audio_exit_pressed.png"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					exitButton.setImageBitmap(ResourceHelper.getBitmap("galmevel_audio_exit_normal.png"));
				}
				// Returning false leaves the event unconsumed so the click listener below still
				// fires after the pressed image is shown.
				return false;
			}
		});

		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(player != null) { 
					// The stop runs on a background thread via AsyncTask; a RemoteException there
					// is only printed.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							try {
								player.stop();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							return null;
						}						
					}.execute();
				}
				if(exitListener != null)
					exitListener.onExit();
			}
		});

		// Volume buttons step STREAM_MUSIC one level and show the system volume UI.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		StateListDrawable stateListDrawable;
		Drawable drawable;
		stateListDrawable = new StateListDrawable();
		drawable = ResourceHelper.getDrawable("galmevel_audio_sound_dec_pressed.png");
		// StateListDrawable picks the first matching entry, so the pressed image is listed for
		// selected and pressed and WILD_CARD must come last as the fallback.
		stateListDrawable.addState(new int[] { android.R.attr.state_selected }, drawable);
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, drawable);
		stateListDrawable.addState(StateSet.WILD_CARD, ResourceHelper.getDrawable("galmevel_audio_sound_dec_normal.png"));
		soundDownButton.setBackgroundDrawable(stateListDrawable);
		soundDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
						AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}
		});
		stateListDrawable = new StateListDrawable();
		drawable = ResourceHelper.getDrawable("galmevel_audio_sound_inc_pressed.png");
		stateListDrawable.addState(new int[] { android.R.attr.state_selected }, drawable);
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, drawable);
		stateListDrawable.addState(StateSet.WILD_CARD, ResourceHelper.getDrawable("galmevel_audio_sound_inc_normal.png"));
		soundUpButton.setBackgroundDrawable(stateListDrawable);
		soundUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
						AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
		});
		stateListDrawable = new StateListDrawable();
		drawable = ResourceHelper.getDrawable("galmevel_audio_share_pressed.png");
		stateListDrawable.addState(new int[] { android.R.attr.state_selected }, drawable);
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, drawable);
		stateListDrawable.addState(StateSet.WILD_CARD, ResourceHelper.getDrawable("galmevel_audio_share_normal.png"));
		shareButton.setBackgroundDrawable(stateListDrawable);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the share timing event; it is ended by shareListener, shareResultListener
				// or closing the login panel.
				StatsReporter.onEventStart("Share");
				setShareVisible(true);
			}
		});
		
		if (this.parentLayout != null) {
			// Child order sets drawing order: the login container goes in first, the bar above it,
			// and the OAuth view last so it is drawn on top.
			loginContainer = new RelativeLayout(this.context);
			parentLayout.addView(loginContainer, new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			RelativeLayout.LayoutParams controlParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			controlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			controlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			parentLayout.addView(controlBar, controlParams);
		
			RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			playParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			loginContainer.addView(playButton, playParams);
			cacheImage = new ImageView(this.context);

			SharedPreferences sharedPreferences = this.context.getSharedPreferences("galmevel.player", Context.MODE_PRIVATE);
			String filePath = sharedPreferences.getString("adsaIconLocalPath", null);
			if (filePath != null) {
				synchronized (this) {
					cacheImage.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_audio_cache.9.png"));
				}
			} else {
				cacheImage.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_audio_cache.9.png"));
			}
			loginContainer.addView(cacheImage, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 
					LayoutParams.FILL_PARENT));

			oauthController = new OauthController(this.context);
			oauthController.setNetworkManager(GalmevelEnvironment.getNetworkManager());
			oauthController.setOnOauthLoginSuccessListener(loginSuccessListener);
			oauthController.setOnOauthLoginFailedListener(loginFailedListener);
			oauthController.setOnOauthLoginCancelListener(loginCancelListener);
			oauthController.setOnActivityFinishListener(activityFinishListener);
			RelativeLayout.LayoutParams oauthLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			oauthLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			parentLayout.addView(oauthController.getView(), oauthLayoutParams);
		}
		
		// Called before any player is assigned, so in mode 3 this shows the play button and starts
		// the refresh and hide timers with durationMillis still 0.
		showControls();
	}
	

	/**
	 * Lazily creates the share panel on the first call, whatever the argument, and adds it full
	 * size to parentLayout; later calls only show or hide it.
	 */
	public final void setShareVisible(boolean visible) {
		shareShowing = visible;
		if (sharePanel == null) {
			// Sharing counts as possible only when media.shareInfo is non-null and non-empty.
			boolean canShare = media.shareInfo != null && media.shareInfo.length() != 0;
			sharePanel = new PlayControlView(
					context, 
					canShare, media);
			sharePanel.setNetworkManager(GalmevelEnvironment.getNetworkManager());
			sharePanel.setShareListener(shareListener);
			sharePanel.setWeiboPanelListener(weiboPanelListener);
			sharePanel.setShareResultListener(shareResultListener);
			parentLayout.addView(sharePanel.getView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		}
		
		if (visible) {
			boolean canShare = media.shareInfo != null && media.shareInfo.length() != 0;
			if (canShare) {
				sharePanel.setShareInfo(null, null);
				handler.sendEmptyMessage(11);
			}
			// The bar is hidden while the panel is up and shown again in the else branch, so the
			// two never share the screen through this method.
			controlBar.setVisibility(View.GONE);
			sharePanel.show();
			// With no account the panel waits for the sign-in, and Back is not its to take.
			shareShowing = sharePanel.getView().getVisibility() == View.VISIBLE;
		} else {
			sharePanel.hide();
			controlBar.setVisibility(View.VISIBLE);
		}
	}
	public final void showControls() {
		// Mode 1 keeps durationMillis at 0, which leaves the seek bar untouched; only mode 3 reads
		// the duration and runs the progress and hide timers.
		if (playerMode == 1) {
			durationMillis = 0;
		} else if (playerMode == 3) {
			try {
				if(player != null) durationMillis = player.getDuration();
			} catch (RemoteException e) {
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
				playButton.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_audio_pause"));
			}
			
			handler.sendEmptyMessage(REFRESH_PROGRESS);
			// Removing any pending hide first makes each call restart the 5 s countdown rather
			// than stacking several.
			handler.removeMessages(CONTROL_BAR_HIDE);
			handler.sendEmptyMessageDelayed(CONTROL_BAR_HIDE, 5000);
		}
	}
	public final void startTimer() {
		// Starts the count-up clock only in mode 1 and only if it is not already running, so
		// repeated calls do not start a second loop.
		if (timerStopped) {
			if (playerMode == 1) {
				timerStopped = false;
				elapsedMillis = 0;
				handler.sendEmptyMessage(REFRESH_TIME);
			}
		}
	}
	/**
	 * Reads the player's position, posts the seek-bar and label update onto the bar's view queue,
	 * and returns the position so the caller can time the next tick; returns 0 when no player is
	 * bound.
	 */
	final int refreshPosition() {
		int position = 0;
		if(player != null) {
			try {
				position = player.getCurrentPosition();
			} catch (RemoteException e) {
			}
			final int finalPosition = position;
			controlBar.post(new Runnable() {
				@Override
				public void run() {
					if (progressBar != null) {
						if (playerMode == 1) {
							progressBar.setProgress(0);
						} else if (playerMode == 3) {
							if (durationMillis > 0) {
								// Scales to the bar's 0..1000 range in long arithmetic so 1000
								// times a large position cannot overflow int: 30000 ms of 120000
								// ms gives 250.
								long progress = 1000L * finalPosition / durationMillis;
								progressBar.setProgress((int) progress);
							}
						}
					}
					
					if (timeText != null) {
						String durationText = "";
						int seconds = 0;
						// A position of 0 shows the initial label text instead of a time, in
						// either mode.
						if (finalPosition == 0) {
							timeText.setText(ResourceHelper.getString(10));
						} else if (playerMode == 3) { 
							seconds = finalPosition / 1000;
							int mSecons = seconds % 60;
							int minutes = (seconds / 60) % 60;
							int hours = seconds / 3600;
							String currentText = "";
							formatBuilder.setLength(0);
							if (hours > 0) {
								currentText = formatter.format("%d:%02d:%02d", hours, minutes, mSecons).toString();
							} else {
								currentText = formatter.format("%02d:%02d", minutes, mSecons).toString();
							}
							
							seconds = durationMillis / 1000;
							mSecons = seconds % 60;
							minutes = (seconds / 60) % 60;
							hours = seconds / 3600;
							formatBuilder.setLength(0);
							if (hours > 0) {
								durationText = formatter.format("%d:%02d:%02d", hours, minutes, mSecons).toString();
							} else {
								durationText = formatter.format("%02d:%02d", minutes, mSecons).toString();
							}
							
							// Shows current over total, for example 65000 ms of 3725000 ms gives
							// 01:05/1:02:05.
							timeText.setText(currentText + "/" + durationText);
						}
					}
				}
			});
			
		}
		return position;
	}


	public final void setupSeekBar() {
		if (playerMode == 1) {
			// INVISIBLE rather than GONE keeps the bar's space in the layout in mode 1.
			progressBar.setVisibility(View.INVISIBLE);
		}
		// The 1000 maximum matches the per-mille scale used by refreshPosition and
		// onProgressChanged.
		progressBar.setMax(1000);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				refreshPosition();
				handler.sendEmptyMessage(REFRESH_PROGRESS);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stopping the loop while the finger is down keeps automatic updates from moving
				// the thumb under it.
				handler.removeMessages(REFRESH_PROGRESS);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; progress set by refreshPosition arrives with fromUser
				// false and is ignored here.
				if (fromUser) {
					long duration = durationMillis;
					// Maps the per-mille position back to milliseconds: progress 250 of a 120000
					// ms track seeks to 30000 ms; with a 0 duration it seeks to 0.
					long newposition = (duration * progress) / 1000L;
					try {
						player.seekTo((int) newposition);
					} catch (RemoteException e) {
					}

					// Updates the label at once from the new position instead of waiting for the
					// next player poll.
					if (timeText != null) {
						String durationText = "";
						int seconds = (int) newposition / 1000;
						int mSecons = seconds % 60;
						int minutes = (seconds / 60) % 60;
						int hours = seconds / 3600;
						String currentText = "";
						formatBuilder.setLength(0);
						if (hours > 0) {
							currentText = formatter.format("%d:%02d:%02d", hours, minutes, mSecons).toString();
						} else {
							currentText = formatter.format("%02d:%02d", minutes, mSecons).toString();
						}


						seconds = durationMillis / 1000;
						mSecons = seconds % 60;
						minutes = (seconds / 60) % 60;
						hours = seconds / 3600;
						formatBuilder.setLength(0);
						if (hours > 0) {
							durationText = formatter.format("%d:%02d:%02d", hours, minutes, mSecons).toString();
						} else {
							durationText = formatter.format("%02d:%02d", minutes, mSecons).toString();
						}

						timeText.setText(currentText + "/" + durationText);
					}
				}
			}
		});
	}

	/**
	 * Needs weiboPanel already built; showing starts the login timing event, hiding ends both the
	 * login and share events and brings the bar back.
	 */
	public final void setLoginVisible(boolean visible) {
		loginShowing = visible;
		if (visible) {
			StatsReporter.onEventStart("playing_login");
			controlBar.setVisibility(View.GONE);
			weiboPanel.getView().setVisibility(View.VISIBLE);
		} else {
			StatsReporter.instance.onEventEnd("Share");
			StatsReporter.instance.onEventEnd("playing_login");
			controlBar.setVisibility(View.VISIBLE);
			weiboPanel.getView().setVisibility(View.GONE);
		}
	}

	
	/**
	 * Each login listener hides the panel and clears loginShowing directly, skipping
	 * setLoginVisible so no timing event ends, then starts OAuth for its account number and keeps
	 * the bar hidden until an OAuth callback restores it.
	 */
	LoginView.WeiboLoginListener1 weiboLoginListener1 = new LoginView.WeiboLoginListener1() {
		@Override
		public void onLogin() {
			weiboPanel.getView().setVisibility(View.GONE);
			loginShowing = false;
			oauthController.weiboLogin(1);
			controlBar.setVisibility(View.GONE);
		}
	};
	LoginView.WeiboCloseListener weiboCloseListener = new LoginView.WeiboCloseListener() {
		@Override
		public void onClose() {
			setLoginVisible(false);
		}
	};
	LoginView.WeiboLoginListener2 weiboLoginListener2 = new LoginView.WeiboLoginListener2() {
		@Override
		public void onLogin() {
			weiboPanel.getView().setVisibility(View.GONE);
			loginShowing = false;
			oauthController.weiboLogin(2);
			controlBar.setVisibility(View.GONE);
		}
	};
	LoginView.WeiboLoginListener3 weiboLoginListener3 = new LoginView.WeiboLoginListener3() {
		@Override
		public void onLogin() {
			weiboPanel.getView().setVisibility(View.GONE);
			loginShowing = false;
			oauthController.weiboLogin(3);
			controlBar.setVisibility(View.GONE);
		}
	};
	LoginView.WeiboLoginListener4 weiboLoginListener4 = new LoginView.WeiboLoginListener4() {
		@Override
		public void onLogin() {
			weiboPanel.getView().setVisibility(View.GONE);
			loginShowing = false;
			oauthController.weiboLogin(4);
			controlBar.setVisibility(View.GONE);
		}
	};
	LoginView.WeiboLoginListener5 weiboLoginListener5 = new LoginView.WeiboLoginListener5() {
		@Override
		public void onLogin() {
			weiboPanel.getView().setVisibility(View.GONE);
			loginShowing = false;
			oauthController.weiboLogin(5);
			controlBar.setVisibility(View.GONE);
		}
	};
}
