package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's downloader ("network manager"): plain HTTP GETs on two background threads. A
 * NetRequest answers on the worker thread with the body and the HTTP code (an empty body means
 * failure); a ShareRequest answers on the main thread with each URL's body and its def.
 */
public class AdConfig {

	public interface ResponseListener {
		void onResponse(NetRequest request, byte[] content, int errCode);
	}

	public interface ShareResultListener {
		void onResult(byte[] data, int def);
	}

	public static class NetRequest {
		public int type;
		public Object tag;
		public String url;
		ResponseListener listener;

		public NetRequest(int type, String url, ResponseListener listener) {
			this.type = type;
			this.url = url;
			this.listener = listener;
		}
	}

	public static class ShareRequest {
		String[] urls;
		int[] defs;
		ShareResultListener listener;

		public ShareRequest(String[] urls, int[] defs, ShareResultListener listener) {
			this.urls = urls;
			this.defs = defs;
			this.listener = listener;
		}
	}

	private final ExecutorService workers = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "galmevel-download");
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void sendRequest(final NetRequest request) {
		workers.execute(new Runnable() {
			@Override
			public void run() {
				int[] code = new int[1];
				byte[] body = get(request.url, code);
				if (request.listener != null) {
					request.listener.onResponse(request, body, code[0]);
				}
			}
		});
	}

	public void submit(final ShareRequest request) {
		workers.execute(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < request.urls.length; i++) {
					final byte[] body = get(request.urls[i], new int[1]);
					final int def = request.defs != null && i < request.defs.length ? request.defs[i] : 0;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (request.listener != null) {
								request.listener.onResult(body, def);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Blocking GET. Returns the body for HTTP 200 and an empty array otherwise; code[0] gets the
	 * HTTP code, or -1 when there was no answer.
	 */
	public static byte[] get(String url, int[] code) {
		code[0] = -1;
		if (url == null || url.length() == 0) {
			return new byte[0];
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			code[0] = conn.getResponseCode();
			if (code[0] != HttpURLConnection.HTTP_OK) {
				return new byte[0];
			}
			InputStream in = conn.getInputStream();
			try {
				return CacheFileUtils.readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			android.util.Log.e("AdConfig", "GET " + url + " failed: " + e);
			return new byte[0];
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
