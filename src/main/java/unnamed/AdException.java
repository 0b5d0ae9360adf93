package unnamed;

/**
 * An ad request that gave no ad; the message is the server's raw answer, or null when there was
 * none.
 */
public class AdException extends Exception {
	public AdException(String message) {
		super(message);
	}
}
