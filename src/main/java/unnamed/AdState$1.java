package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

  /**
   * Sends one GET on its own thread. The response body is read and logged only in debug mode;
   * otherwise it is never read.
   */
  public final class AdState$1 extends Thread {
    final AdState adState;
    private final String url;

    public AdState$1(AdState adState, String url) {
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
            String readLine = bufferedReader.readLine();
            String str = "";
            // With a null session the body is skipped. Lines are joined with no separator, so the
            // logged result loses its line breaks.
            if (this.adState.session != null && this.adState.session.holder.getBridge().isDebug()) {
                while (readLine != null) {
                    str = String.valueOf(str) + readLine;
                    readLine = bufferedReader.readLine();
                }
                AdState.logDebug(this.adState, "SendEventRequest result: " + str);
            }
        } catch (Exception e3) {
            // Every failure is logged as an error, including a missing holder or bridge. When the
            // exception has no message, its class name is logged instead.
            String str2;
            try {
                if (e3.getMessage() == null) {
                    str2 = e3.getClass().getName();
                } else {
                    str2 = e3.getMessage();
                }
                Log.e("MMAd", str2);
            } catch (Exception e4) {
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
