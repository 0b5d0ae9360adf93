// Stand-in for Vitamio's MediaPlayer (io.vov.vitamio), the player handed to VideoView's
// OnPreparedListener. This stand-in wraps an android.media.MediaPlayer, with only the members the
// app calls.
package io.vov.vitamio;

import android.media.PlaybackParams;

public class MediaPlayer {
	private final android.media.MediaPlayer mPlayer;

	public MediaPlayer(android.media.MediaPlayer player) {
		mPlayer = player;
	}

	/** 1.0 is the normal speed, which the player already has. */
	public void setPlaybackSpeed(float speed) {
		if (speed != 1.0f) {
			mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
		}
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}
}
