/*
 * Wraps a WebView whose client and chrome client pass page starts, page ends and window closes to
 * optional listeners. The listeners are read when each event fires, so they may be set after
 * construction. initSettings is separate and must be called to enable JavaScript and turn off
 * caching.
 */
package galmevel.customWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that reports page starts (every navigation, redirects included), page ends and the
 * page closing its window to listeners. With a ShouldOverrideUrlLoadingListener set, links open
 * in this view.
 */
public class CustomWebView extends WebView {

	public interface OnPageStartedListener {
		void onPageStarted(String url);
	}

	public interface OnPageFinishedListener {
		void onPageFinished();
	}

	public interface OnCloseWindowListener {
		void onCloseWindow();
	}

	/**
	 * Has no methods: only whether one is set matters, in shouldOverrideUrlLoading.
	 */
	public interface ShouldOverrideUrlLoadingListener {
	}

	private OnPageStartedListener pageStartedListener;
	private OnPageFinishedListener pageFinishedListener;
	private OnCloseWindowListener closeWindowListener;
	private ShouldOverrideUrlLoadingListener overrideListener;

	public CustomWebView(Context context) {
		super(context);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (pageStartedListener != null) {
					pageStartedListener.onPageStarted(url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (pageFinishedListener != null) {
					pageFinishedListener.onPageFinished();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// With the marker set, the URL is loaded into this view and the navigation is
				// reported as handled; otherwise false lets the WebView load it as usual.
				if (overrideListener != null) {
					view.loadUrl(url);
					return true;
				}
				return false;
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				if (closeWindowListener != null) {
					closeWindowListener.onCloseWindow();
				}
			}
		});
	}

	public void setOnPageStartedListener(OnPageStartedListener listener) {
		pageStartedListener = listener;
	}

	public void setOnPageFinishedListener(OnPageFinishedListener listener) {
		pageFinishedListener = listener;
	}

	public void setOnCloseWindowListener(OnCloseWindowListener listener) {
		closeWindowListener = listener;
	}

	public void setShouldOverrideUrlLoading(ShouldOverrideUrlLoadingListener listener) {
		overrideListener = listener;
	}

	public void initSettings() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Without multiple-window support, a link aimed at a new window loads in this view.
		// LOAD_NO_CACHE fetches every page from the network.
		settings.setSupportMultipleWindows(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
}
