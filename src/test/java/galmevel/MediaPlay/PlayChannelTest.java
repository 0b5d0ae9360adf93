/*
 * Robolectric test of one channel's full run. It checks that startPlay launches VideoActivity with
 * the identify, then that playback shows the control bar and channel name. It checks that the seek
 * bar shows the seek time and the volume bar follows a volume key, and that the exit button closes
 * the screen and ends the session.
 */
package galmevel.MediaPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayChannelTest {

	@Test
	public void playsTheChannelWithItsControlBarAndExits() throws Exception {
		Activity host = Sdk.host();
		Intent intent = Sdk.play(host, "ZXZCVXVM");
		// startPlay must launch VideoActivity with the identify passed as channel_identify.
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("ZXZCVXVM", intent.getStringExtra("channel_identify"));
		// The channel's preferred (level 1) stream, the stub's mp4, plays.
		Sdk.media("/files/video/clip.mp4");
		ActivityController<VideoActivity> c = Sdk.open(intent);
		VideoActivity a = c.get();
		Sdk.playing(a);

		assertTrue(a.playbackController.isControlsShown());
		assertTrue(texts(a).toString(), texts(a).contains("电竞直播"));
		// Dragging the seek bar half way seeks the 10-minute clip to 05:00; a volume key moves the volume bar.
		SeekBar seek = Sdk.find(a, SeekBar.class).get(0);
		assertTrue(seek.isShown());
		// Calls the seek bar's listener as a user drag would, with fromUser true. The clip is
		// 600000 ms long, so half way is 300 s, shown as 05:00.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
		assertTrue(texts(a).contains("05:00"));
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// The second SeekBar is the volume bar, and its progress must equal the music stream
		// volume after the key.
		assertEquals(am.getStreamVolume(AudioManager.STREAM_MUSIC), Sdk.find(a, SeekBar.class).get(1).getProgress());

		// Exit on the control bar closes the screen.
		Button exit = null;
		// The exit button is found by its shown label "退出". If none matches, exit stays null and
		// the click throws.
		for (Button b : Sdk.find(a, Button.class)) {
			if (b.isShown() && "退出".equals(b.getText().toString()))
				exit = b;
		}
		exit.performClick();
		assertTrue(a.isFinishing());
		Sdk.leave(c);
		// After leaving, the session's playing flag must be cleared.
		assertFalse(GalmevelEnvironment.getData().playing);
	}

	/**
	 * Collects the text of every shown TextView, for the checks on the channel name and the seek
	 * time.
	 */
	private static List<String> texts(VideoActivity a) {
		List<String> texts = new ArrayList<>();
		for (TextView t : Sdk.find(a, TextView.class)) {
			if (t.isShown())
				texts.add(t.getText().toString());
		}
		return texts;
	}
}
