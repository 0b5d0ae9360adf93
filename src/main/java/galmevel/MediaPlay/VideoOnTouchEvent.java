package galmevel.MediaPlay;

import android.view.MotionEvent;

/**
 * The host's touch handler for the video screen. When set, it gets the screen's touches in place
 * of the built-in handling.
 */
public interface VideoOnTouchEvent {
	void onTouchEvent(MotionEvent event);
}
