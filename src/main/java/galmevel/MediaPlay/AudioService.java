/*
 * Owns at most one MediaPlayer, guarded by the service's monitor, which play, stop and every
 * binder method lock. play releases any old player, prepares the new URL asynchronously and starts
 * it in onPrepared; until then the prepared flag makes controls do nothing and queries return 0.
 * State changes go out as broadcasts for any receiver to follow. onDestroy stops and releases
 * playback.
 */
package galmevel.MediaPlay;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import unnamed.PlaybackService;

/**
 * Plays audio streams in the background through android.media.MediaPlayer. It is driven through
 * its binder (PlaybackService) and reports with the broadcast "galmevel.Media.AudioEngine", int
 * extra action_type: 1 started, 2 error, 3 buffering (int extra percent), 4 completed, 5 stream
 * released.
 */
public class AudioService extends Service {
	public static final String ACTION = "galmevel.Media.AudioEngine";

	private MediaPlayer player;
	private String url;
	/**
	 * True only from onPrepared until release, guarding MediaPlayer calls that are invalid before
	 * preparation completes.
	 */
	private boolean prepared;

	private final Binder binder = new LocalBinder();

	final class LocalBinder extends Binder implements PlaybackService {

		@Override
		public void play(String url, int mediaType) {
			AudioService.this.play(url);
		}

		@Override
		public void play() {
			synchronized (AudioService.this) {
				if (player != null && prepared)
					player.start();
			}
		}

		@Override
		public void pause() {
			synchronized (AudioService.this) {
				if (player != null && prepared && player.isPlaying())
					player.pause();
			}
		}

		@Override
		public void stop() {
			AudioService.this.stop();
		}

		@Override
		public boolean isPlaying() {
			synchronized (AudioService.this) {
				return player != null && prepared && player.isPlaying();
			}
		}

		@Override
		public int getDuration() {
			synchronized (AudioService.this) {
				return player != null && prepared ? player.getDuration() : 0;
			}
		}

		@Override
		public int getCurrentPosition() {
			synchronized (AudioService.this) {
				return player != null && prepared ? player.getCurrentPosition() : 0;
			}
		}

		@Override
		public void seekTo(int msec) {
			synchronized (AudioService.this) {
				if (player != null && prepared)
					player.seekTo(msec);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Start commands do nothing and the system does not restart the service after killing it;
		// playback is driven only through the binder.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	private void report(int type, int percent) {
		Intent intent = new Intent(ACTION);
		intent.putExtra("action_type", type);
		// Only buffering broadcasts carry a percent.
		if (type == 3)
			intent.putExtra("percent", percent);
		sendBroadcast(intent);
	}

	/**
	 * Plays url. A null url, or the url already playing, is ignored.
	 */
	synchronized void play(String newUrl) {
		// The same URL while a player exists returns early, even if that player failed or
		// finished; call stop first to play it again.
		if (newUrl == null || (player != null && newUrl.equals(url)))
			return;
		release();
		url = newUrl;
		final MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				synchronized (AudioService.this) {
					// A callback from a player replaced by a later play is ignored, so an old
					// stream cannot start over the new one.
					if (mediaPlayer != player)
						return;
					prepared = true;
					mediaPlayer.start();
				}
				report(1, 0);
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				Log.e("AudioService", "what:" + what + " extra:" + extra);
				report(2, 0);
				// Returning true marks the error handled, so MediaPlayer does not also call
				// onCompletion and report 4.
				return true;
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				report(4, 0);
			}
		});
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
				report(3, percent);
			}
		});
		try {
			mp.setDataSource(newUrl);
			mp.prepareAsync();
		} catch (Exception e) {
			Log.e("AudioService", "play " + newUrl + ": " + e);
			// Setup errors report 2 but leave player and url set, so another play of the same URL
			// is ignored until stop.
			report(2, 0);
		}
	}

	/**
	 * Stops and releases the stream, then reports it released.
	 */
	synchronized void stop() {
		if (player == null)
			return;
		// release clears url and prepared, so a later play of the same URL starts from the
		// beginning.
		release();
		report(5, 0);
	}

	private void release() {
		if (player != null) {
			try {
				// stop can throw IllegalStateException in some states, such as before preparation;
				// release still runs after it.
				player.stop();
			} catch (IllegalStateException e) {
			}
			player.release();
		}
		player = null;
		prepared = false;
		// Cleared with the player so the same-URL check in play only matches a live player.
		url = null;
	}
}
