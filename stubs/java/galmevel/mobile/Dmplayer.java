// Stand-in for the player SDK's native RTSP relay (libDmplayer.so), which pulls a live stream and re-serves
// it on rtsp://127.0.0.1:8554. The native library is not available here: this relay serves nothing.
package galmevel.mobile;

import android.content.Context;

public class Dmplayer {

	private Dmplayer() {
	}

	public static Dmplayer create(String url, int type, Context context) {
		return new Dmplayer();
	}

	public void stop() {
	}

	public void release() {
	}
}
