package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * The audio service's binder interface (galmevel.MediaPlay.AudioService). The service runs in the
 * app's process, so its binder implements this interface itself.
 */
public interface PlaybackService {

	void play(String url, int mediaType) throws RemoteException;

	/** Resumes after pause. */
	void play() throws RemoteException;

	void pause() throws RemoteException;

	void stop() throws RemoteException;

	boolean isPlaying() throws RemoteException;

	int getDuration() throws RemoteException;

	int getCurrentPosition() throws RemoteException;

	void seekTo(int msec) throws RemoteException;

	final class Proxy {
		private Proxy() {
		}

		/**
		 * The service behind this binder, or null for a null or foreign binder.
		 */
		public static PlaybackService fromBinder(IBinder binder) {
			return binder instanceof PlaybackService ? (PlaybackService) binder : null;
		}
	}
}
