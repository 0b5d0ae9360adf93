package unnamed;

import java.util.Base64;

/**
 * Base64 (RFC 4648, with padding) for the analytics upload.
 */
public final class ByteEncoder {
	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}
}
