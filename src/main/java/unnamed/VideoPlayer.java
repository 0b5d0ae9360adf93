/*
 * Wraps a media engine and a surface view placed in the given layout, and loads media as a chain
 * of handler messages. play posts 100, which creates or resets the engine and posts 102 with the
 * address to load; 102 runs PrepareTask, which sets the data source off the main thread and posts
 * 101; 101 attaches the display and listeners and posts 103, which starts or prepares the engine.
 * Steps 101 to 103 go on only while the state is LOADING, and otherwise they call release.
 * playState is guarded by the object's lock and shared by the handler, PrepareTask and the engine
 * callbacks, while loadingEngine lets release and PrepareTask agree on who releases an engine
 * being loaded. release ends by broadcasting engineIntent and setting state PLAYING + 95; message
 * 104, queued for 4.5 s, does the same if release has not got there first.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import galmevel.DPlayer.DPlayer;
import galmevel.Media.PlayView;
import galmevel.mobile.Dmplayer;

public final class VideoPlayer implements SurfaceHolder.Callback,
		MediaEngine.OnErrorListener, MediaEngine.OnCompletionListener,
		MediaEngine.OnSeekCompleteListener, MediaEngine.OnPreparedListener,
		MediaEngine.OnStartListener, MediaEngine.OnBufferingUpdateListener,
		MediaEngine.OnStopListener, MediaEngine.OnVideoSizeChangedListener,
		MediaEngine.OnBufferingEndListener, PlaybackController.PlaybackControl {
	/**
	 * Values of playState; release also uses PLAYING + 95, that is 105, to mark an engine that has
	 * been released and broadcast.
	 */
	public static final int UNPREPARED = 0;
	public static final int LOADING = 1;
	public static final int PREPARED = 9;
	public static final int PLAYING = 10;
	public static final int RELEASING = 11;

	public static interface ErrorListener {
		public boolean onError(int type, int err);
	}

	public static interface StartListener {
		public void onPlaybackStart();
	}

	public static interface BufferListener {
		public void onBuffering(int percent);
	}

	public static interface SeekCompleteListener {
		public void onSeekComplete();
	}

	public static interface StopListener {
		public void onPlaybackStop();
	}

	public static interface PlayerObserver {

	}

	public static interface CompletionListener {
		public void onCompletion();
	}

	/**
	 * Makes release broadcast only once per play; play clears it.
	 */
	private volatile boolean releaseBroadcastSent = false;
	/* the size of this surfaceView */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	private SurfaceHolder surfaceHolder;
	private MediaEngine player = null;
	private Dmplayer dmPlayer = null;
	private Context context;
	private int videoWidth = 0, videoHeight = 0;
	private int playState = UNPREPARED;
	private PlayerObserver observer;
	private String url;
	private CompletionListener completionListener;
	private StartListener startListener;
	private ErrorListener errorListener;
	private StopListener stopListener;
	private SeekCompleteListener seekCompleteListener;
	private BufferListener bufferListener;
	/**
	 * Set by the surface callbacks; step 100 keeps retrying until it is true.
	 */
	private boolean surfaceReady;
	private boolean pendingPlay;
	/**
	 * Chooses the engine and surface type. A change takes effect only when step 100 creates a new
	 * engine, because an existing engine is reset instead.
	 */
	private boolean useDPlayer;
	private int bufferPercent;
	private int sourceType;
	/**
	 * Milliseconds stored by seekTo before playback; onPlaybackStart applies it only when above 0.
	 */
	private int pendingSeek;
	private PlayView playView;
	/**
	 * Set by onPlaybackStart and cleared by play; getDuration on the default engine waits for it.
	 */
	private volatile boolean engineStarted = false;
	/** The engine that a load task's setDataSource runs on; a stop leaves it to that task to release. */
	private MediaEngine loadingEngine;

	/**
	 * useDPlayer is still false here, so the surface starts as push-buffers until setUseDPlayer
	 * changes it. The view fills the container and is centred in it.
	 */
	public VideoPlayer(Context context, RelativeLayout container) {
		this.context = context;
		playView = new PlayView(context);
		surfaceHolder = playView.getHolder();
		if (useDPlayer) {
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		} else {
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		surfaceHolder.addCallback(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		container.addView(playView, params);
	}

	public final void setUseDPlayer(boolean usedplayer) {
		this.useDPlayer = usedplayer;
		if (surfaceHolder != null) {
			if (useDPlayer) {
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			} else {
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
		}
	}

	public final boolean isUseDPlayer() {
		return useDPlayer;
	}

	private void setState(int state) {
		synchronized (this) {
			playState = state;
		}
	}

	private boolean isState(int state) {
		synchronized (this) {
			return playState == state;
		}
	}

	@Override
	public final synchronized int getState() {
		return playState;
	}

	/**
	 * prepare and play this url.
	 */
	public final void play(String url, int type) {
		// A play while loading is not rejected here, since isPlaying is false until the state is
		// PLAYING or PREPARED.
		if (url == null || this.isPlaying()) {
			return;
		}
		releaseBroadcastSent = false;
		engineStarted = false;
		this.url = url;
		this.sourceType = type;
		handler.sendEmptyMessage(100);
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int w,
			int h) {
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Step 100 will not begin a load again until a new surface is created.
		surfaceReady = false;
		if (player != null) {
			player.deleteSurface();
		}
	}

	/**
	 * call stop to release this player. if you want to use it again, call play
	 * method again.
	 */
	public final void stop() {
		release();
	}

	/**
	 * Every queued message is dropped first, including step 100 retries and the 106 timeout, even
	 * when the early return below follows. An engine that PrepareTask is still loading is not
	 * released here; nulling player tells that task to release it.
	 */
	private void release() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		if (isState(RELEASING) || isState(PLAYING + 95)) {
			return;
		}

		setState(RELEASING);
		// Message 104 sends the release broadcast if the steps below stall for 4.5 s.
		handler.sendEmptyMessageDelayed(104, 4500);
		if (dmPlayer != null) {
			dmPlayer.stop();
		}
		synchronized (this) {
			// Checked under the lock that PrepareTask uses, so each engine is released by exactly
			// one side.
			if (player != null && player != loadingEngine) {
				try {
					player.stop();
				} catch (IllegalStateException e) {
				}
				player.release();
			}
			player = null;
		}
		if (dmPlayer != null) {
			dmPlayer.release();
			dmPlayer = null;
		}
		// The steps finished, so the 104 fallback is no longer needed.
		handler.removeMessages(104);
		// broadcast once that the engine has been released
		if (!releaseBroadcastSent) {
			setState(PLAYING + 95);
			releaseBroadcastSent = true;
			context.sendBroadcast(engineIntent);
		}
	}

	/**
	 * Messages: 100 begin loading, 101 attach display, 102 load data, 103 start, 104 release
	 * broadcast fallback, 106 load timeout.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			MediaEngine engine;
			switch (msg.what) {
			case 100:
				handler.removeMessages(100);
				// Waits for the surface, and for a load still in progress, and retries every 300 ms.
				// An engine that is paused or preparing is reset for the new url. Retries stop once
				// the player is releasing, and stop drops a queued one.
				if (surfaceReady && !isState(LOADING) && !isState(RELEASING)) {
					setState(LOADING);
					pendingPlay = false;
					try {
						engine = player;
						bufferPercent = 0;
						if (engine != null) {
							engine.reset();
						} else {
							if (!useDPlayer
									&& (sourceType == 2 || sourceType == 5)) {
								// For the default engine with source types 2 or 5, a Dmplayer is
								// also made from url and type.
								dmPlayer = Dmplayer.create(url, sourceType, context);
							}
							if (useDPlayer) {
								Log.d("AbsMediaPlayer", "using DPlayer");
								engine = DPlayer.create();
							} else {
								Log.d("AbsMediaPlayer", "using DefMediaPlayer");
								engine = DefaultEngineFactory.create();
							}
							player = engine;
						}
					} catch (Throwable e) {
					}
					msg = Message.obtain();
					msg.what = 102;
					// DPlayer and type 4 load url directly; the other cases load a fixed local
					// stream address instead.
					if (useDPlayer || sourceType == 4) {
						msg.obj = url;
					} else {
						msg.obj = "rtsp://127.0.0.1:8554/test.sdp";
					}
					handler.sendMessage(msg);
				} else {
					if (!isState(RELEASING)) {
						this.sendEmptyMessageDelayed(100, 300);
					}
				}
				break;

			case 101:
				handler.removeMessages(101);
				if (isState(LOADING)) {
					engine = player;
					int err = 0;
					try {
						if (engine != null) {
							err = engine.setDisplay(surfaceHolder);
							// A nonzero result is reported as type 400 and ends the chain; with no
							// error listener, the code takes the else branch and goes on.
							if (err != 0 && errorListener != null) {
								errorListener.onError(400, err);
								break;
							} else {
								if (useDPlayer) {
									surfaceWidth = engine.getVideoWidth();
									surfaceHeight = engine.getVideoHeight();
									// The width is rounded up to a multiple of 32: 1270 has
									// remainder 22, so it becomes 1270 + 32 - 22 = 1280.
									if (surfaceWidth % 32 != 0) {
										surfaceWidth = surfaceWidth + 32
												- surfaceWidth % 32;
									}
									surfaceHolder.setFixedSize(surfaceWidth,
											surfaceHeight);

									playView.setViewSize(surfaceWidth,
											surfaceHeight);
									playView.setSize(surfaceWidth,
											surfaceHeight);
								}
								// Listeners are set before 103 starts the engine, so callbacks
								// from start or prepareAsync reach this object.
								engine.setup();
								engine.setOnVideoSizeChangedListener(VideoPlayer.this);
								engine.setOnSeekCompleteListener(VideoPlayer.this);
								engine.setOnBufferingEndListener(VideoPlayer.this);
								engine.setOnCompletionListener(VideoPlayer.this);
								engine.setOnPreparedListener(VideoPlayer.this);
								engine.setOnBufferingUpdateListener(VideoPlayer.this);
								engine.setOnStartListener(VideoPlayer.this);
								engine.setOnErrorListener(VideoPlayer.this);
							}
							handler.sendEmptyMessage(103);
						}
					} catch (Throwable e) {
					}
				} else {
					release();
				}
				break;

			case 102:
				handler.removeMessages(102);
				String mediaUrl = (String) msg.obj;
				if (isState(LOADING)) {
					new PrepareTask().execute(new String[] { mediaUrl });
				} else {
					release();
				}
				break;

			case 103:
				handler.removeMessages(103);
				// The engine is read once: a stop on another thread may null the field meanwhile.
				engine = player;
				if (isState(LOADING) && engine != null) {
					// State becomes PLAYING before preparation finishes; onPlaybackStart starts the
					// default engine later.
					setState(PLAYING);
					if (useDPlayer) {
						engine.start();
					} else {
						engine.prepareAsync();
					}
				} else {
					release();
				}
				break;

			case 104:
				// Fallback for a stalled release: it sends the same broadcast and state that
				// release ends with.
				releaseBroadcastSent = true;
				handler.removeMessages(104);
				setState(PLAYING + 95);
				context.sendBroadcast(engineIntent);
				break;

			// setDataSource has taken over 30 s; the error is reported, but the load keeps
			// running.
			case 106:
				handler.removeMessages(106);
				if (errorListener != null) {
					errorListener.onError(400, 1102);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Runs the blocking setDataSource off the thread that handles the messages.
	 */
	public final class PrepareTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected final Void doInBackground(String[] params) {
			// The engine is read once: a stop on another thread may null the field meanwhile, and
			// releases no engine that setDataSource runs on.
			MediaEngine engine;
			synchronized (VideoPlayer.this) {
				engine = loadingEngine = player;
			}
			if (engine == null) {
				Log.e("VideoEngine", "player not init.");
				return null;
			} else {
				String mediaURL = params[0];
				// The timeout is armed for the length of setDataSource.
				handler.sendEmptyMessageDelayed(106, 30000);
				int err = engine.setDataSource(mediaURL);
				handler.removeMessages(106);
				synchronized (VideoPlayer.this) {
					loadingEngine = null;
					// A stop came meanwhile: the engine is released here, and nothing is reported.
					if (engine != player) {
						engine.release();
						return null;
					}
				}
				// Without an error listener, a nonzero err does not stop the chain, and 101 is
				// still posted.
				if (err != 0 && errorListener != null) {
					errorListener.onError(400, err);
					return null;
				}
			}
			// Message 101 is handled on the thread whose looper the handler was created on.
			handler.sendEmptyMessage(101);
			return null;
		}
	}

	public final void start() {
		// Playback starts only from PREPARED with an engine, or from PLAYING; otherwise
		// pendingPlay records the request.
		if ((player != null && isState(PREPARED)) || isState(PLAYING)) {
			setState(PLAYING);
			player.start();
			pendingPlay = false;
		} else {
			pendingPlay = true;
		}
	}

	/**
	 * pause this player, can only call start method to play the video.
	 */
	public final void pause() {
		// The state stays PLAYING, so start resumes playback.
		if (player != null && isState(PLAYING)) {
			player.pause();
		}
		pendingPlay = false;
	}

	@Override
	public final int getDuration() {
		// The -1 makes PlaybackController skip the progress update, because it needs a duration
		// above 0.
		int i = -1;
		if (player != null && (isState(PLAYING) || isState(PREPARED))) {
			// The default engine reports a duration only after onPlaybackStart. Until then -1 is
			// returned, which the controller treats as unknown.
			if (useDPlayer || engineStarted) {
				return player.getDuration();
			}
		}
		return i;
	}

	@Override
	public final synchronized int getCurrentPosition() {
		int i = 0;
		// Reports 0 outside PLAYING and PREPARED.
		if (player != null && (isState(PLAYING) || isState(PREPARED))) {
			i = player.getCurrentPosition();
		}
		return i;
	}

	@Override
	public final void seekTo(int msec) {
		if (player != null && (isState(PLAYING) || isState(PREPARED))) {
			player.seekTo(msec);
		} else {
			// A seek before playback is possible is stored and made once playback starts.
			pendingSeek = msec;
		}
	}

	@Override
	public final synchronized boolean isPlaying() {
		boolean ret = false;
		// An exception from the engine counts as not playing, and play relies on this check.
		if (player != null && (isState(PLAYING) || isState(PREPARED))) {
			try {
				ret = player.isPlaying();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	@Override
	public final int getBufferPercentage() {
		// bufferPercent comes from onBufferingUpdate and is reset to 0 by step 100.
		int i = 0;
		try {
			if (player != null) {
				return bufferPercent;
			}
		} catch (Exception e) {
		}
		return i;
	}

	@Override
	public final SurfaceView getView() {
		return playView;
	}

	public final void setSeekCompleteListener(SeekCompleteListener seekCompleteListener) {
		this.seekCompleteListener = seekCompleteListener;
	}

	public final void setStopListener(StopListener stopListener) {
		this.stopListener = stopListener;
	}

	public final void setStartListener(StartListener startListener) {
		this.startListener = startListener;
	}

	public final void setCompletionListener(
			CompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	public final void setErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	public final void setBufferListener(BufferListener bufferListener) {
		this.bufferListener = bufferListener;
	}

	private Intent engineIntent = new Intent("galmevel.Media.VideoEngine");

	@Override
	public final void onVideoSizeChanged(MediaEngine engine, int width,
			int height) {
		// The size stored is read from the engine; DPlayer's fixed size uses the callback's own
		// width and height.
		videoWidth = engine.getVideoWidth();
		videoHeight = engine.getVideoHeight();
		if (useDPlayer) {
			surfaceHolder.setFixedSize(width, height);
		} else {
			this.playView.setSize(videoWidth, videoHeight);
		}
	}

	@Override
	public final void onSeekComplete() {
		if (seekCompleteListener != null) {
			seekCompleteListener.onSeekComplete();
		}
	}

	@Override
	public final void onStop() {
		if (stopListener != null) {
			stopListener.onPlaybackStop();
		}
	}

	@Override
	public final void onPlaybackStart() {
		// Set even when the state check below fails.
		engineStarted = true;
		if (isState(LOADING) || isState(PLAYING)) {
			if (startListener != null) {
				// The state is PREPARED during the listener call, so start, seekTo and getDuration
				// called from it find a playable state.
				setState(PREPARED);
				startListener.onPlaybackStart();
			}
			setState(PLAYING);
			if (!useDPlayer ) {
				// The default engine was only prepared in step 103, so it is started here.
				player.start();
			}
			// A seek asked for before playback could start is made now.
			if (pendingSeek > 0) {
				player.seekTo(pendingSeek);
				pendingSeek = 0;
			}
		}
	}

	@Override
	public final boolean onError(int what, int extra) {
		if (this.errorListener != null) {
			this.errorListener.onError(what, extra);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void onCompletion() {
		if (this.completionListener != null) {
			this.completionListener.onCompletion();
		}
	}

	@Override
	public final void onBufferingUpdate(int percent) {
		bufferPercent = percent;
		if (bufferListener != null) {
			bufferListener.onBuffering(percent);
		}
		// DPlayer treats 95% buffered as ready. Every update at or above 95 calls onPlaybackStart again.
		if (useDPlayer && percent >= 95) {
			onPlaybackStart();
		}

	}

	@Override
	public final void onBufferingEnd(MediaEngine engine, int what, int extra) {
	}

	@Override
	public final void onPrepared() {
		if (observer != null) {
		}
	}

}
