package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Holds one ad's fields. An adId of -1 and a null imageUrl or description mean the field has not
 * been set yet. The session may be null, and logDebug tolerates that.
 */
public final class AdState {
    public int adId = -1;
    public String imageUrl = null;
    public String title = "";
    public String description = null;
    public String landingUrl = "";
    public String action = "";
    public String trackingUrl = "";
    public Bitmap adImage = null;
    public boolean loaded = false;
    public AdSession session;
    
    public AdState(AdSession session) {
      this.session = session;
    }

    // Logs only when the session's bridge is in debug mode; any failure is ignored.
    static void logDebug(AdState state, String message) {
      try {
        if (state.session.holder.getBridge().isDebug() && message != null) {
          Log.d("MMAd", message);
        }
      } catch (Exception e) {
      }
    }
  }
