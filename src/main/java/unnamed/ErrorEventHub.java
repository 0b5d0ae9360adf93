package unnamed;

/**
 * Errors that the player's panels report to their screen.
 */
public final class ErrorEventHub {

	private ErrorEventHub() {
	}

	public interface ErrorListener {
		void onError(int category, int code, String message);
	}
}
