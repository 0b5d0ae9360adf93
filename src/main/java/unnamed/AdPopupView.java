package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * The ad popup: a web page over the player with a close button in its corner. attach puts it on
 * a parent, hide takes it off the screen. The close button calls the listeners, or hides the popup
 * when none is set. preload and report fetch ad pages and trackers in the background.
 */
public final class AdPopupView {

	public interface CloseListener {
		void onClose();
	}

	private final RelativeLayout rootView;
	private final WebView webView;
	private View.OnClickListener closeClickListener;
	private CloseListener closeListener;

	public AdPopupView(Context context) {
		rootView = new RelativeLayout(context);
		rootView.setBackgroundColor(Color.BLACK);
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
		rootView.setPadding(margin, margin, margin, margin);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		rootView.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		Button closeButton = new Button(context);
		closeButton.setText("×");
		closeButton.setTextColor(Color.WHITE);
		closeButton.setBackgroundColor(0x80000000);
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rootView.addView(closeButton, closeParams);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (closeClickListener == null && closeListener == null) {
					hide();
				}
				if (closeClickListener != null) {
					closeClickListener.onClick(v);
				}
				if (closeListener != null) {
					closeListener.onClose();
				}
			}
		});
	}

	public View getView() {
		return rootView;
	}

	public void attach(RelativeLayout parent) {
		ViewGroup current = (ViewGroup) rootView.getParent();
		if (current != parent) {
			if (current != null) {
				current.removeView(rootView);
			}
			parent.addView(rootView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		rootView.setVisibility(View.VISIBLE);
		rootView.bringToFront();
	}

	public boolean isShowing() {
		return rootView.getParent() != null && rootView.getVisibility() == View.VISIBLE;
	}

	public void hide() {
		rootView.setVisibility(View.GONE);
		webView.stopLoading();
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void loadContent(String content, String baseUrl) {
		webView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
	}

	/**
	 * Clears the last page, so a new one does not show the old one while it loads.
	 */
	public void reset() {
		webView.stopLoading();
		webView.clearHistory();
		webView.loadUrl("about:blank");
	}

	public void setCloseClickListener(View.OnClickListener listener) {
		closeClickListener = listener;
	}

	public void setCloseListener(CloseListener listener) {
		closeListener = listener;
	}

	/**
	 * Fetches the given pages ahead of a click; null entries are skipped.
	 */
	public void preload(String[] urls) {
		for (int i = 0; urls != null && i < urls.length; i++) {
			report(urls[i]);
		}
	}

	/**
	 * Sends a GET to a tracker url.
	 */
	public static void report(final String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				AdConfig.get(url, new int[1]);
			}
		}.start();
	}

	public void release() {
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		webView.destroy();
	}
}
