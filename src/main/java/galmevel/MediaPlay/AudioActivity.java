/*
 * Plays audio through a PlaybackService that is both started and bound. onCreate copies intent
 * extras into a Channel, starts and binds AudioService, registers a broadcast receiver and builds
 * the AudioControlBar. On connection, the intent's URL is played directly; without one,
 * LoadChannelTask resolves a stream in the background and plays it when done. The last URL, cut at
 * its query, is kept in GalmevelEnvironment data so a later connection can tell whether the stream
 * changed. Broadcasts and the control bar's exit callback both end in onExit.
 */
package galmevel.MediaPlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import unnamed.AudioControlBar;
import unnamed.Channel;
import unnamed.ChannelHelper;
import unnamed.ChannelLoader;
import unnamed.ChannelSourceList;
import unnamed.ErrorEventHub;
import unnamed.PlaybackService;
import unnamed.ResourceHelper;
import unnamed.StatsReporter;
import unnamed.StreamInfo;

public class AudioActivity extends Activity implements AudioControlBar.ExitListener {
	RelativeLayout rootLayout;
	PlaybackService service;
	private int mediaType;
	private Channel channel;
	private String url;
	private boolean resumed;
	private boolean stopped;
	private AudioControlBar controller;

	private int referrer;
	private Intent serviceIntent;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			service = null;
		}

		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			AudioActivity.this.service = PlaybackService.Proxy
					.fromBinder(service);
			// A URL extra means the stream is already known. Without one, the stream must first be
			// loaded from the channel's sources.
			String url = getIntent().getStringExtra("URL");
			if (url == null) {
				new LoadChannelTask().execute();

			} else {
				try {
					if (AudioActivity.this.service != null) {
						controller.player = AudioActivity.this.service;
						referrer = getIntent().getIntExtra("referrer", 0);
						if (url != null) {
							// Compares the stored path with the new URL cut at its first '?'. For
							// 'a.mp3?t=1', upath is 'a.mp3', so a stored 'A.MP3' counts as
							// unchanged. With no '?', upath stays empty and the URL counts as
							// changed unless the stored path is empty; no stored path also counts
							// as changed.
							boolean urlChanged = false;
							if (GalmevelEnvironment.getData() != null
									&& GalmevelEnvironment.getData().currentUrl != null) {
								int idx = url.indexOf("?");
								String upath = "";
								if (idx > 0) {
									upath = url.substring(0, idx);
								}
								if (!GalmevelEnvironment.getData().currentUrl
										.equalsIgnoreCase(upath)) {
									urlChanged = true;
								}
							} else {
								urlChanged = true;
							}

							// The timer restarts only when returning to the stream already
							// playing, but play is called either way.
							if (AudioActivity.this.service.isPlaying() && !urlChanged) {
								controller.startTimer();
							}
							AudioActivity.this.service.play(url, mediaType);
							AudioActivity.this.url = url;
							{
								// Stores the URL without its query, or whole if it has no '?'.
								// This is the form the next connection compares against.
								int idx = AudioActivity.this.url.indexOf("?");
								if (GalmevelEnvironment.getData() != null) {
									if (idx > 0) {
										GalmevelEnvironment.getData().currentUrl = AudioActivity.this.url
												.substring(0, idx);
									} else {
										GalmevelEnvironment.getData().currentUrl = AudioActivity.this.url;
									}
								}
							}
						}

					}
				} catch (RemoteException e) {
				}
			}
		}
	};
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Types 2 and 4 both exit. Type 1 brings back the controls and records the play time
			// in seconds in the history, logging if the update reports failure. Other values,
			// including the default 0, are ignored.
			switch (intent.getIntExtra("action_type", 0)) {
			case 2:
				onExit();
				break;
			case 4:
				onExit();
				break;
			case 1:

				if (controller != null) {
					controller.showControls();
					controller.startTimer();
				}
				if ((channel != null)
						&& ((GalmevelEnvironment.getHistory() != null) && (!GalmevelEnvironment
								.getHistory().updatePlayTime(
										channel,
										System.currentTimeMillis() / 1000L)))) {
					Log.e("AudioActivity", "update channel play_time failed .");
				}
				break;
			}

		}
	};
	private ErrorEventHub.ErrorListener playerListener = new ErrorEventHub.ErrorListener() {
		@Override
		public final void onError(int errType, int stringId, final String cause) {
			// Errors after onExit are dropped. Otherwise the cause is shown as a toast on the UI
			// thread, whichever thread reported it.
			if (!stopped) {
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						ChannelHelper.showToast(AudioActivity.this, cause);
					}
				});
			}
		}
	};

	final class LoadChannelTask extends AsyncTask {
		private LoadChannelTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			GalmevelEnvironment.ensureInitialized();
			// Sources are loaded only when the channel has no stream URL yet. A level 1 stream is
			// preferred over the first listed one, and an empty list leaves the stream unchanged.
			if (channel.stream.url == null
					|| channel.stream.url.length() == 0) {

				ChannelSourceList urlList = ChannelLoader.loadSources(channel);

				channel.shareImageUrl = urlList.shareImageUrl;
				int len = urlList.streams.size();
				if (len > 0) {
					channel.stream = (StreamInfo) urlList.streams.get(0);

					for (int k = 0; k < len; k++) {
						if (((StreamInfo) urlList.streams.get(k)).level == 1) {
							channel.stream = (StreamInfo) urlList.streams
									.get(k);
							break;
						}

					}
				}

			}
			// For channel types 1 and 2, the play count is appended: 's' becomes 's?count=N', and
			// 's?x=1' becomes 's?x=1&count=N'.
			String countParam = "count="
					+ GalmevelEnvironment.getPlayCount();
			if (channel.stream.url != null
					&& (channel.type == 1 || channel.type == 2)) {
				if (channel.stream.url.indexOf("?") == -1) {
					channel.stream.url = channel.stream.url + "?"
							+ countParam;
				} else {
					channel.stream.url = channel.stream.url + '&'
							+ countParam;

				}
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Repeats the playback steps of onServiceConnected, now with the URL resolved in the
			// background.
			if (channel.stream.url != null) {

				String url = channel.stream.url;
				if (url == null) {
					new LoadChannelTask().execute();

				} else {
					try {
						if (AudioActivity.this.service != null) {
							controller.player = AudioActivity.this.service;
							referrer = getIntent().getIntExtra("referrer", 0);
							if (url != null) {
								boolean urlChanged = false;
								if (GalmevelEnvironment.getData() != null
										&& GalmevelEnvironment.getData().currentUrl != null) {
									int idx = url.indexOf("?");
									String upath = "";
									if (idx > 0) {
										upath = url.substring(0, idx);
									}
									if (!GalmevelEnvironment.getData().currentUrl
											.equalsIgnoreCase(upath)) {
										urlChanged = true;
									}
								} else {
									urlChanged = true;
								}

								if (AudioActivity.this.service.isPlaying()
										&& !urlChanged) {
									controller.startTimer();
								}
								AudioActivity.this.service.play(url, mediaType);
								AudioActivity.this.url = url;
								{
									int idx = AudioActivity.this.url
											.indexOf("?");
									if (GalmevelEnvironment.getData() != null) {
										if (idx > 0) {
											GalmevelEnvironment.getData().currentUrl = AudioActivity.this.url
													.substring(0, idx);
										} else {
											GalmevelEnvironment.getData().currentUrl = AudioActivity.this.url;
										}
									}
								}
							}

						}
					} catch (RemoteException e) {
					}
				}
			} else {
				// No stream URL could be resolved, so a stats event is recorded. Unless the
				// activity is finishing, a dialog that cannot be cancelled offers only a retry,
				// which runs a fresh LoadChannelTask.
				StatsReporter.onEvent(AudioActivity.this, "error-2");
				Activity context = AudioActivity.this;
				if (context != null && !context.isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(
							ResourceHelper
									.getString(88))
							.setMessage(
									ResourceHelper
											.getString(49))
							.setPositiveButton(
									ResourceHelper
											.getString(13),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new LoadChannelTask().execute();
										}
									});

					builder.setCancelable(false);
					builder.create().show();

				}
			}
		}
	}

	public static boolean isActive = true;
	public static final int NOTIFY_ME_ID = 1337;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(null);
		rootLayout = new RelativeLayout(this);
		setContentView(rootLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// Absent int extras default to -1, with media type 3 and referrer 0; absent strings stay
		// null.
		Intent intent = getIntent();
		if (intent != null) {
			channel = new Channel();
			mediaType = intent.getIntExtra("media_type", 3);
			referrer = intent.getIntExtra("referrer", 0);
			channel.stream.url = intent
					.getStringExtra("URL");
			channel.referrer = intent.getIntExtra(
					"referrer", 0);
			channel.name = intent
					.getStringExtra("channel_name");
			channel.videoList = intent
					.getStringExtra("channel_video_list");
			channel.id = intent.getIntExtra("channel_id",
					-1);
			channel.type = intent.getIntExtra(
					"channel_type", -1);
			channel.cpId = intent.getIntExtra(
					"channel_cpid", -1);
			channel.cpName = intent
					.getStringExtra("channel_cpname");
			channel.imageUrl = intent
					.getStringExtra("channel_image_url");
			channel.epgDate = intent
					.getStringExtra("channel_epg_date");
			channel.identify = intent
					.getStringExtra("channel_identify");

		}
		serviceIntent = new Intent(this, AudioService.class);
		serviceIntent.putExtra("referrer", referrer);

		// Started before binding so the service keeps running after unbind.
		this.startService(serviceIntent);
		// The proxy arrives asynchronously through serviceConnection, so service stays null until
		// onServiceConnected, and onResume plays nothing before then.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		registerReceiver(receiver, new IntentFilter(
				"galmevel.Media.AudioEngine"));

		controller = new AudioControlBar(this.channel, this, this.mediaType,
				rootLayout);
		// Exit requests come back through onExit, and player errors are forwarded to
		// playerListener.
		this.controller.exitListener = this;
		this.controller.forwardListener = this.playerListener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes whichever overlay is open, in the order oauthController, login, share.
		// Only when none is open does the default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (controller.oauthController.getVisible()) {
				return controller.oauthController.onKeyEvent(event);
			} else if (this.controller.loginShowing) {
				this.controller.setLoginVisible(false);
				return true;
			} else if (this.controller.shareShowing) {
				this.controller.setShareVisible(false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		setResult(RESULT_OK);
		unregisterReceiver(receiver);
		// Unbinding alone does not stop the service, because it was also started; only onExit
		// stops it.
		unbindService(serviceConnection);
		if (GalmevelEnvironment.getStatsContext() != null) {
			StatsReporter.tracker.onPageEnd("View");
			StatsReporter.submit(GalmevelEnvironment
					.getStatsContext());
		}
		if (controller != null) {
			if (controller.oauthController != null) {
				controller.oauthController.release();
				controller.oauthController = null;
			}
			// Drops pending messages, including the delayed one queued in onStop, before the
			// controller reference is cleared.
			controller.handler.removeCallbacksAndMessages(null);
			controller = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		if (service != null) {
			boolean active = resumed;
		}
		setResult(RESULT_OK);
		// show the controls and hide them again after five seconds
		controller.playButton.setVisibility(View.VISIBLE);
		controller.handler.removeMessages(1);
		controller.handler.sendEmptyMessageDelayed(1, 5000L);
		controller.hideScheduled = true;

		super.onStop();
	}

	@Override
	protected void onResume() {
		resumed = true;
		stopped = false;
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted under NOTIFY_ME_ID, then resumes the last URL through
		// the service.
		manager.cancel(NOTIFY_ME_ID);
		super.onResume();
		if (controller != null) {
			controller.setupSeekBar();
			controller.showControls();
		}
		try {
			if (this.service != null) {
				this.service.play(this.url, this.mediaType);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onExit() {
		resumed = false;
		stopped = true;

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFY_ME_ID);
		// stopService is needed because the service was started as well as bound. Clearing
		// currentUrl makes the next connection treat any URL as changed.
		stopService(serviceIntent);
		if (GalmevelEnvironment.getData() != null) {
			GalmevelEnvironment.getData().currentUrl = null;
		}
		finish();
	}

	public final boolean isStopped() {
		return stopped;
	}
}
