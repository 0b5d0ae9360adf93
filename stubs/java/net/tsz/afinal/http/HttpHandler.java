// Stand-in for afinal's HttpHandler (net.tsz.afinal.http), the running download that FinalHttp
// returns. This stand-in is a worker thread that downloads the URL into the target file, resuming
// from the bytes already there when asked (Range: bytes=N-), and reports to its AjaxCallBack on
// the main thread. stop() ends it; the bytes written so far stay for a later resume.
package net.tsz.afinal.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> implements Runnable {
	private static final long RATE = 1000;
	private final String mUrl;
	private final File mTarget;
	private final boolean mResume;
	private final AjaxCallBack<File> mCallBack;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private volatile boolean mStop = false;
	private final Thread mThread = new Thread(this, "afinal-download");

	public HttpHandler(String url, String target, boolean isResume, AjaxCallBack<File> callBack) {
		mUrl = url;
		mTarget = new File(target);
		mResume = isResume;
		mCallBack = callBack;
	}

	public void start() {
		mThread.start();
	}

	public void stop() {
		mStop = true;
		mThread.interrupt();
	}

	public boolean isStop() {
		return mStop;
	}

	@Override
	public void run() {
		post(new Runnable() {
			public void run() {
				mCallBack.onStart();
			}
		});
		HttpURLConnection conn = null;
		try {
			long start = mResume && mTarget.exists() ? mTarget.length() : 0;
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			if (start > 0) {
				conn.setRequestProperty("RANGE", "bytes=" + start + "-");
			}
			int code = conn.getResponseCode();
			boolean append = false;
			if (code == HttpURLConnection.HTTP_PARTIAL) {
				append = true;
			} else if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			} else {
				start = 0;
			}
			long length = conn.getContentLengthLong();
			final long total = length >= 0 ? start + length : -1;
			File dir = mTarget.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			long current = start;
			long last = 0;
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(mTarget, append);
			try {
				byte[] buf = new byte[8192];
				int n;
				while (!mStop && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					current += n;
					long now = System.currentTimeMillis();
					if (now - last >= RATE) {
						last = now;
						loading(total, current);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (mStop) {
				return;
			}
			loading(total < 0 ? current : total, current);
			post(new Runnable() {
				public void run() {
					mCallBack.onSuccess(mTarget);
				}
			});
		} catch (final Exception e) {
			if (!mStop) {
				post(new Runnable() {
					public void run() {
						mCallBack.onFailure(e, e.toString());
					}
				});
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void loading(final long count, final long current) {
		post(new Runnable() {
			public void run() {
				mCallBack.onLoading(count, current);
			}
		});
	}

	private void post(Runnable r) {
		mMain.post(r);
	}
}
