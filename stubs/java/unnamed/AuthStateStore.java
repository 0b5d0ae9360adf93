// Stand-in for the sign-in service's token store: the access token of each provider type, kept
// for the process.
package unnamed;

import android.content.Context;

import java.util.HashMap;

public final class AuthStateStore {
	private static final AuthStateStore instance = new AuthStateStore();
	private final HashMap tokens = new HashMap();

	public static AuthStateStore getInstance() {
		return instance;
	}

	public synchronized String getToken(int type) {
		return (String) tokens.get(Integer.valueOf(type));
	}

	public synchronized void setToken(int type, String token) {
		tokens.put(Integer.valueOf(type), token);
	}

	/** Forgets the provider's token. */
	public synchronized void reset(Context context, int type) {
		tokens.remove(Integer.valueOf(type));
	}
}
