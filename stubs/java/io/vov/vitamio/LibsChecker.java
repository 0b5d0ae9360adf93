// Stand-in for Vitamio's LibsChecker (io.vov.vitamio), which makes sure the player's native
// libraries are unpacked before a video screen opens. This stand-in plays through
// android.media.MediaPlayer and has no native libraries, so the check always passes.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	public static boolean checkVitamioLibs(Activity ctx) {
		return true;
	}
}
