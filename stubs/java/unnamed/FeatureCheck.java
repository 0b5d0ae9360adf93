// Stand-in for the player SDK's native CPU/library probe. The native player libraries are not available
// here, so the device is reported as not supported and no library paths are given.
package unnamed;

public final class FeatureCheck {

	private FeatureCheck() {
	}

	public static boolean isSupported() {
		return false;
	}

	public static String[] getLibraryPaths() {
		return new String[0];
	}
}
