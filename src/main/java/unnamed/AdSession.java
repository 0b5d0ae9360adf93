package unnamed;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad placement of a Page: the view that shows the ad, the container it is laid out in, and
 * how often it was updated.
 */
public class AdSession {
	public AdHolder holder;
	public int updateCount;
	public boolean attached;
	public ViewGroup container;
	public View view;
	public Page page;

	void log(String message) {
		try {
			if (holder.getBridge().isDebug()) {
				Log.d("MMAdSession", message);
			}
		} catch (Exception e) {
		}
	}

	static void logError(Exception exception) {
		Log.e("MMAdSession", exception.getMessage() == null ? exception.toString() : exception.getMessage());
	}
}
