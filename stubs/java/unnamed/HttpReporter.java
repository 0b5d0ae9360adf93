// Stand-in for the analytics transport: one GET of url + data to the analytics server (the stub
// server's /sdk/analytics). The answer is the HTTP code, or 1001 when the upload failed and the
// event is to be kept for a retry.
package unnamed;

public final class HttpReporter {
	public static int send(String data, String url) {
		if (data == null || url == null) {
			return 1001;
		}
		int[] status = new int[1];
		AdConfig.get(url + data, status);
		return status[0] == 200 ? 200 : 1001;
	}
}
