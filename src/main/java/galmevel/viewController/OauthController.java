/*
 * Shows an in-app OAuth login page for one account type as an overlay. The overlay holds a status
 * text, a progress spinner and a bottom bar with a cancel button, plus an SMS login button for
 * type 1. weiboLogin builds a fresh CustomWebView and loads the authorize URL. The page-start
 * callback checks every URL: an error parameter either cancels or fails the login, and a URL that
 * the account's handleCallbackUrl accepts posts message 305. The handler turns 305 into a token
 * fetch on a worker thread, which reports back with 306 for success or 307 for failure. Both of
 * those remove the web view, hide the overlay and notify the listeners. setVisible(false) drops
 * any handler messages still queued.
 */
package galmevel.viewController;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import galmevel.customWidget.CustomWebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unnamed.AdConfig;
import unnamed.AccountManager;
import unnamed.AuthStateStore;
import unnamed.DimenHelper;
import unnamed.MobileAuthWeibo;
import unnamed.ResourceHelper;
import unnamed.StatsReporter;
import unnamed.WeiboException;

public class OauthController extends ViewController {
	private CustomWebView webView;
	private RelativeLayout rootLayout;
	private ProgressBar progressBar;
	private TextView statusText;
	private String smsNumber = null;
	private String loginUrl;
	private Context context;
	private Button logoutButton = null;
	private boolean oauthDone = false;
	private boolean visible = false;
	private OnOauthLoginSuccessListener successListener;
	private OnOauthLoginFailedListener failedListener;
	private OnOauthLoginCancelListener cancelListener;
	private OnActivityFinishListener finishListener;
	/**
	 * Shared by both bar buttons to swap the background image on press and release; returning
	 * false leaves the event unconsumed, so the click listeners still fire.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_oauthcancel_btn_pressed.png"));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_oauthcancel_btn.png"));
			}
			return false;
		}
		
	};

	private CustomWebView.ShouldOverrideUrlLoadingListener overrideUrlListener = new CustomWebView.ShouldOverrideUrlLoadingListener() {
	};  
	
	/**
	 * Error URLs are checked before callback detection, so a redirect carrying "error=" is never
	 * passed to handleCallbackUrl.
	 */
	private CustomWebView.OnPageStartedListener pageStartedListener = new CustomWebView.OnPageStartedListener() {
		@Override
		public final void onPageStarted(String url) {
			if (url != null) {
				// A URL containing both "error=" and "denied" counts as a user cancel; any other
				// error URL, such as one with "error=invalid", posts 307 and is handled as a
				// failure.
				if (url.contains("error=")) {
					if (url.contains("denied")) {
						cancelOauthLogin();
						return;
					}
					handler.sendEmptyMessage(307);
					return;
				}
				// oauthDone makes sure 305 is posted at most once per login, even if the callback
				// URL starts loading again before the token fetch finishes.
				if (!oauthDone) {
					if (AccountManager.getInstance().getWeibo(loginType).handleCallbackUrl(url)) {
						oauthDone = true;
						handler.sendEmptyMessage(305);
						webView.stopLoading();
					}
				}
			}
			// Unless an error caused an early return, every page start hides the web view, shows
			// the status text and spinner, and closes the soft keyboard; pageFinishedListener
			// undoes this only while oauthDone is false.
			webView.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
			showProgress(true);
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
		}
	};
	
	private CustomWebView.OnPageFinishedListener pageFinishedListener = new CustomWebView.OnPageFinishedListener() {
		@Override
		public final void onPageFinished() {
			if (webView != null) {
				// Once the callback has been accepted, the finished page stays hidden and loading
				// is stopped, so the callback page never appears while the token is fetched.
				if (oauthDone) {
					webView.stopLoading();
				} else {
					statusText.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
					showProgress(false);
					webView.requestFocus();
				}
			}
		}
	};
	
	/**
	 * The page closing its own window hides the overlay and removes the web view. The block under
	 * the cancelListener check repeats those steps, records the end of the "Share" stats page and
	 * reports a cancel; with no cancel listener set, nothing is reported.
	 */
	private CustomWebView.OnCloseWindowListener closeWindowListener = new CustomWebView.OnCloseWindowListener() {
		
		@Override
		public void onCloseWindow() {
			setVisible(false);
			if (webView != null) {
				rootLayout.removeView(webView);
				webView.stopLoading();
			}
			if (cancelListener != null) {
				setVisible(false);
				StatsReporter.instance.onPageEnd("Share");
				if (webView != null) {
					rootLayout.removeView(webView);
					webView.stopLoading();
				}
				cancelListener.onOauthCancel();
			}
		}
	};
	/**
	 * Message codes used here: 305 means the callback URL was accepted, 306 means the token was
	 * fetched, 307 means the login failed. Messages are handled on the looper of the thread that
	 * constructed the controller.
	 */
	Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 305:
				// The token fetch runs on its own Thread instead of this handler's thread; its
				// outcome comes back here as 306 or 307.
				new GetDetectResultTask().start();
				break;
			case 306:
				oauthDone = false;
				if (webView != null) {
					rootLayout.removeView(webView);
					webView.stopLoading();
				}
				if (successListener != null) {
					successListener.onOauthSuccess();
				}
				// Called after the success listener, so the listener runs while the overlay is
				// still visible; setVisible(false) then drops any further queued messages.
				setVisible(false);
				break;
			case 307:
				oauthDone = false;
				// The stored auth state for this login type is reset before the failure listener
				// runs, so the listener sees a logged-out state.
				AuthStateStore.getInstance().reset(context, loginType);
				if (failedListener != null) {
					failedListener.onOauthFailed();
				}
				setVisible(false);
				if (webView != null) {
			    	rootLayout.removeView(webView);
					webView.stopLoading();
				}
				// The failure toast (resource string 30) appears only when a finish listener is
				// set and reports that its activity is not finishing; with no finish listener, no
				// toast is shown.
				if (finishListener != null && !finishListener.isFinish()) {
					String toast = ResourceHelper.getString(30);
					if (toast != null) {
						Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
	};
	/**
	 * Set by weiboLogin and read by the callbacks and tasks to pick the account. Type 1 shows the
	 * SMS button, and type 5 fetches the authorize URL on a background task.
	 */
	int loginType;
	AdConfig networkManager;

	/**
	 * Builds the views and starts hidden; no web view exists until weiboLogin is called.
	 */
	public OauthController(Context context) {
		this.context = context;
		init();
		setVisible(false);
	}
	
	public OauthController(Context context, AdConfig networkManager) {
		this.networkManager = networkManager;
		this.context = context;
		init();
		setVisible(false);
	}
	
	public void setNetworkManager(AdConfig networkManager) {
	    this.networkManager = networkManager;
	}

	@Override
	public void init() {
		// The status text fills the area above the bottom bar; the spinner is centred and added
		// last, so it sits above the text.
		rootLayout = new RelativeLayout(context);

		statusText = new TextView(context);
		statusText.setGravity(Gravity.CENTER);
		statusText.setBackgroundColor(Color.WHITE);
		statusText.setText(ResourceHelper.getString(87));
		statusText.setTextSize(20);
		RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Id 100 belongs to buttonLayout, which is created below; RelativeLayout resolves these id
		// rules at layout time, so the order in which the views are added does not affect the
		// rule.
		statusParams.addRule(RelativeLayout.ABOVE, 100);
		rootLayout.addView(statusText, statusParams);

		RelativeLayout buttonLayout = new RelativeLayout(context);
		buttonLayout.setId(100);
		buttonLayout.setBackgroundColor(0x80000000);

		logoutButton = new Button(context);
		logoutButton.setTextSize(14);
		logoutButton.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_oauthcancel_btn.png"));
		logoutButton.setTextColor(Color.WHITE);
		logoutButton.setText(ResourceHelper.getString(11));
		RelativeLayout.LayoutParams logoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DimenHelper.dipToPx(context, 36));
		// Places the SMS button to the left of the cancel button, whose id is 101.
		logoutParams.addRule(RelativeLayout.LEFT_OF, 101);
		logoutParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		logoutParams.rightMargin = DimenHelper.dipToPx(context, 10);
		logoutParams.topMargin = DimenHelper.dipToPx(context, 5);
		buttonLayout.addView(logoutButton, logoutParams);
		logoutButton.setOnTouchListener(touchListener);
		// The SMS button first asks for confirmation, and only the positive choice runs
		// SmsNumberTask. The dialog is shown only when a finish listener exists and reports its
		// activity is not finishing, so with no finish listener a tap does nothing.
		logoutButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(ResourceHelper.getString(15))
						.setMessage(ResourceHelper.getString(18))
						.setPositiveButton(ResourceHelper.getString(13),
								new DialogInterface.OnClickListener() {

									public final void onClick(DialogInterface dialog, int which) {
										new SmsNumberTask().execute();
										dialog.dismiss();
										
									}
								})
						.setNegativeButton(ResourceHelper.getString(12),
								new DialogInterface.OnClickListener() {
									public final void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
				if (finishListener != null && !finishListener.isFinish()) {
					builder.create().show();
				}
				
			}
		});

		Button cancelButton = new Button(context);
		cancelButton.setId(101);
		cancelButton.setTextSize(14);
		cancelButton.setSingleLine(true);
		cancelButton.setBackgroundDrawable(ResourceHelper.getDrawable("galmevel_oauthcancel_btn.png"));
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setText(ResourceHelper.getString(12));
		RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DimenHelper.dipToPx(context, 36));
		cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cancelParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		cancelParams.topMargin = DimenHelper.dipToPx(context, 5);
		cancelParams.rightMargin = DimenHelper.dipToPx(context, 10);
		buttonLayout.addView(cancelButton, cancelParams);
		cancelButton.setOnTouchListener(touchListener);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				cancelOauthLogin();
			}
		});

		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(buttonLayout, buttonParams);

		rootLayout.setVisibility(View.GONE);

		// The overlay consumes every touch, so taps never reach the views underneath it while it
		// is shown.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		progressBar = new ProgressBar(context);
		RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(progressBar, progressLayoutParams);
	}

	/**
	 * Destroys the current web view; a later login creates a new one through weiboLogin.
	 */
	public void release() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public View getView() {
		return rootLayout;
	}

	public WebView getWebView() {
		return webView;
	}

	public boolean getVisible() {
		return visible;
	}

	/**
	 * Back cancels the login only while the overlay is visible and the web view has no page to go
	 * back to. In every other case it returns false, leaving the key to the caller.
	 */
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		boolean handled = false;
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && visible && webView != null
				&& !webView.canGoBack()) {
			cancelOauthLogin();
			handled = true;
		}
		return handled;
	}

	@Override
	public void setVisible(boolean visible) {
		// Hiding also hides the spinner, ends the "Sign" and "playing_login" stats pages and
		// clears queued handler messages. A token thread that posts after this point still gets
		// its message delivered.
		this.visible = visible;
		if (visible) {
			rootLayout.setVisibility(View.VISIBLE);
		} else {
			showProgress(false);
			rootLayout.setVisibility(View.GONE);
			StatsReporter.instance.onPageEnd("Sign");
			StatsReporter.instance.onPageEnd("playing_login");
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Reached from the cancel button, the back key and "denied" error URLs. The cancel listener is
	 * notified after the web view has been removed.
	 */
	public void cancelOauthLogin() {
		setVisible(false);
		if (webView != null) {
			rootLayout.removeView(webView);
			webView.stopLoading();
		}
		if (cancelListener != null) {
			cancelListener.onOauthCancel();
		}
	}

	/**
	 * bringToFront keeps the spinner above the web view, which is added to the layout after the
	 * spinner.
	 */
	private void showProgress(boolean show) {
		if (progressBar != null) {
			if (show) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Every call replaces the webView field with a new CustomWebView wired to the shared
	 * listeners, and resets oauthDone for the new attempt.
	 */
	public void weiboLogin(int type) {
		oauthDone = false;
		loginType = type;
		setVisible(true);

		webView = null;
		webView = new CustomWebView(context);
		webView.setOnPageStartedListener(pageStartedListener);
		webView.setOnPageFinishedListener(pageFinishedListener);
		webView.setShouldOverrideUrlLoading(overrideUrlListener);
		webView.setOnCloseWindowListener(closeWindowListener);
		// Clearing all cookies means the login page cannot reuse a session left over from an
		// earlier login.
		CookieManager.getInstance().removeAllCookie();
		webView.initSettings();
		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		webParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		webParams.addRule(RelativeLayout.ABOVE, 100);
		rootLayout.addView(this.webView, webParams);
		if (type == 1) {
			this.logoutButton.setVisibility(View.VISIBLE);
		} else {
			this.logoutButton.setVisibility(View.GONE);
		}
		try {
			showProgress(true);
			statusText.setVisibility(View.VISIBLE);
			// Type 5 fetches the authorize URL on a background task; every other type fetches it
			// synchronously on the calling thread before loading it.
			if (type == 5) {
				new LoadUrlTask().execute();
			} else {
				loginUrl = AccountManager.getInstance().getWeibo(loginType).getAuthorizeUrl();
				webView.loadUrl(loginUrl);
			}
		} catch (WeiboException e) {
			e.printStackTrace();
			// A failure here takes the same 307 teardown as a failed token fetch and also shows
			// the exception message as a short toast.
			handler.sendEmptyMessage(307);
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

    public interface OnOauthLoginSuccessListener {
		void onOauthSuccess();
	}

	public void setOnOauthLoginSuccessListener(
			OnOauthLoginSuccessListener listener) {
		// Each setter keeps a single listener, replacing the previous one; passing null turns that
		// notification off.
		successListener = null;
		successListener = listener;
	}

	public interface OnOauthLoginFailedListener {
		void onOauthFailed();
	}

	public void setOnOauthLoginFailedListener(
			OnOauthLoginFailedListener listener) {
		failedListener = null;
		failedListener = listener;
	}

	public interface OnOauthLoginCancelListener {
		void onOauthCancel();
	}

	public void setOnOauthLoginCancelListener(
			OnOauthLoginCancelListener listener) {
		cancelListener = null;
		cancelListener = listener;
	}
	
    /**
     * Checked before showing a toast or dialog, so neither is attempted while the hosting activity
     * is finishing.
     */
    public interface OnActivityFinishListener {
	    boolean isFinish();
	}

	public void setOnActivityFinishListener(OnActivityFinishListener listener) {
	    finishListener = null;
	    finishListener = listener;
    }
	/**
	 * onPostExecute runs on the main thread after doInBackground, even when the fetch threw. It
	 * loads whatever loginUrl then holds into the web view, if one still exists.
	 */
	class LoadUrlTask extends AsyncTask<Void, Void, Void> {
		private LoadUrlTask() {
		}

		@Override
		protected final Void doInBackground(Void... params) {
			try {
				loginUrl = AccountManager.getInstance().getWeibo(loginType).getAuthorizeUrl();
			} catch (WeiboException e) {
				e.printStackTrace();
				// Failure is reported only while the overlay is visible, so a login that was
				// already cancelled does not also trigger the failure listener.
				if (OauthController.this.visible) {
					handler.sendEmptyMessage(307);
				}
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (webView != null) {
				webView.loadUrl(loginUrl);
			}
		}
	}

	/**
	 * Fetches an XML document from account type 1 and reads the text of the first "cmcc" element
	 * into smsNumber. Afterwards it either opens an SMS composer addressed to that number or shows
	 * a dialog saying the number is unavailable.
	 */
	class SmsNumberTask extends AsyncTask<Void, Void, Void> {
		private SmsNumberTask() {
		}

		@Override
		protected final Void doInBackground(Void... params) {
			try {
				MobileAuthWeibo mobileAuth = (MobileAuthWeibo) (AccountManager
						.getInstance().getWeibo(1));
				String smsNumberXML = mobileAuth.getSmsNumberXml();
				if (smsNumberXML != null) {
					InputStream is = new ByteArrayInputStream(smsNumberXML
							.getBytes("UTF-8"));
					DocumentBuilderFactory dbFac = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder dBuilder = dbFac.newDocumentBuilder();
					BufferedReader bfr = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					InputSource inputSource = new InputSource(bfr);
					Document smsNumberDoc = dBuilder.parse(inputSource);
					NodeList nodeList = smsNumberDoc
							.getElementsByTagName("cmcc");
					// Without a number in the element, smsNumber stays null and the failure dialog shows.
					if (nodeList.item(0) != null && nodeList.item(0).getFirstChild() != null)
						smsNumber = nodeList.item(0).getFirstChild().getNodeValue();
					bfr.close();
					is.close();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			super.onPostExecute(result);
			// smsNumber is a field and is never cleared, so once one run has found a number, later
			// runs send to it even if their own fetch fails.
			if (smsNumber != null) {
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
				smsIntent.setData(Uri
						.parse(smsNumber != null ? "smsto:" + smsNumber
								: "smsto:"));
				// Prefills the message body with resource string 31 through the "sms_body" extra.
				smsIntent.putExtra("sms_body", ResourceHelper.getString(31));
				try {
					context.startActivity(smsIntent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(ResourceHelper.getString(15))
						.setMessage(ResourceHelper.getString(19))
						.setPositiveButton(ResourceHelper.getString(20),
								new DialogInterface.OnClickListener() {
									public final void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setNegativeButton(ResourceHelper.getString(12),
								new DialogInterface.OnClickListener() {
									public final void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
				builder.create().show();
			}
		}
	}

	/**
	 * Runs fetchAccessToken for the current loginType on a new thread; posting to the handler
	 * hands the result back to the handler's thread, where the 306 or 307 teardown touches the
	 * views.
	 */
	class GetDetectResultTask extends Thread {
		@Override
		public final void run() {
			try {
				AccountManager.getInstance().getWeibo(loginType).fetchAccessToken();
				handler.sendEmptyMessage(306);
			} catch (WeiboException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(307);
			}
		}
	}
}
