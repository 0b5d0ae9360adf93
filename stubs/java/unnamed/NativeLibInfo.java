// Stand-in for the player SDK's native library info. No native player library is loaded here, so it is
// reported as not available and carries no names.
package unnamed;

public final class NativeLibInfo {

	private NativeLibInfo() {
	}

	public static boolean isAvailable() {
		return false;
	}

	public static String[] getInfo() {
		return new String[2];
	}
}
