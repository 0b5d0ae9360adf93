// Stand-in for the sign-in service's error: a failed sign-in or share request.
package unnamed;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
