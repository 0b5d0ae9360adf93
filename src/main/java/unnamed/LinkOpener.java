package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens ad links that are not web pages (tel:, sms:, market:, an app's own scheme...) with the
 * app that handles them. Web links are left to the ad popup.
 */
public final class LinkOpener {
	private static final LinkOpener instance = new LinkOpener();
	public Context context;

	public static LinkOpener getInstance() {
		return instance;
	}

	/**
	 * True when the link was handed to another app.
	 */
	public boolean open(LinkRequest request) {
		if (request == null || request.url == null || context == null) {
			return false;
		}
		Uri uri = Uri.parse(request.url);
		String scheme = uri.getScheme();
		if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
