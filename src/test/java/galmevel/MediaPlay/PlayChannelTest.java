package galmevel.MediaPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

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
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("ZXZCVXVM", intent.getStringExtra("channel_identify"));
		// The channel's preferred (level 1) stream, the stub's mp4, plays.
		Sdk.media("/files/video/clip.mp4");
		ActivityController<VideoActivity> c = Sdk.open(intent);
		VideoActivity a = c.get();
		Sdk.playing(a);

		assertTrue(a.playbackController.isControlsShown());
		List<String> texts = new java.util.ArrayList<>();
		for (TextView t : Sdk.find(a, TextView.class)) {
			if (t.isShown())
				texts.add(t.getText().toString());
		}
		assertTrue(texts.toString(), texts.contains("电竞直播"));
		assertTrue(Sdk.find(a, SeekBar.class).get(0).isShown());

		// Exit on the control bar closes the screen.
		Button exit = null;
		for (Button b : Sdk.find(a, Button.class)) {
			if (b.isShown() && "退出".equals(b.getText().toString()))
				exit = b;
		}
		exit.performClick();
		assertTrue(a.isFinishing());
		Sdk.leave(c);
		assertFalse(GalmevelEnvironment.getPlayStatus().playing);
	}
}
