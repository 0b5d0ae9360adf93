/*
 * Holds one ad's fields and its owning AdSession, and sends an HTTP GET to a given URL on a
 * separate thread. Debug output goes through logDebug, which reads the debug flag from the
 * session's bridge; the request thread reads the response body only when that flag is set and
 * otherwise discards it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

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
    /**
     * May be null; logDebug then hits an exception and swallows it, and the request thread checks
     * it before reading the body.
     */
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

    /**
     * Each instance issues one request when started; nothing is returned to the caller, only
     * logged.
     */
    public static final class EventRequestThread extends Thread {
      final AdState adState;
      private final String url;

      public EventRequestThread(AdState adState, String url) {
        this.adState = adState;
        this.url = url;
      }

      @Override
      public final void run() {
          DefaultHttpClient client = new DefaultHttpClient();
          try {
              AdState.logDebug(this.adState, "requestUrl=" + this.url);
              HttpGet get = new HttpGet(this.url);
              get.addHeader("mmbridge_api_version", "MMBridgeAndroidAPI / 1.2");
              InputStream pageContent = client.execute(get).getEntity().getContent();
              BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pageContent));
              // The first line is read even outside debug mode; the remaining lines are read and
              // joined without separators only for the debug log.
              String readLine = bufferedReader.readLine();
              String result = "";
              if (this.adState.session != null && this.adState.session.holder.getBridge().isDebug()) {
                  while (readLine != null) {
                      result = String.valueOf(result) + readLine;
                      readLine = bufferedReader.readLine();
                  }
                  AdState.logDebug(this.adState, "SendEventRequest result: " + result);
              }
          } catch (Exception e) {
              String message;
              try {
                  // Some exceptions carry no message, so the class name is logged instead.
                  if (e.getMessage() == null) {
                      message = e.getClass().getName();
                  } else {
                      message = e.getMessage();
                  }
                  Log.e("MMAd", message);
              } catch (Exception ignored) {
              }
          } finally {
              // Runs on success and failure alike, releasing the client's connections.
              client.getConnectionManager().shutdown();
          }
      }
    }
  }
