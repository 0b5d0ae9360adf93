package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The share panel of the audio bar: the channel's name (with its share info when it has one) and a
 * share button. Sharing needs a signed-in account; when none is, the panel listener opens the sign-in chooser and refreshShare
 * (after a successful sign-in) sends the share. The share goes to the first signed-in account;
 * success calls the share listener, failure the result listener.
 */
public final class PlayControlView {
	public interface ShareListener {
		void onShare();
	}

	public interface WeiboPanelListener {
		/** True when an account is signed in, so the share may go ahead. */
		boolean onShow();
	}

	private final Channel channel;
	private final boolean canShare;
	private final RelativeLayout rootView;
	private final TextView shareText;
	private final Button shareButton;
	private AdConfig networkManager;
	private ShareListener shareListener;
	private WeiboPanelListener weiboPanelListener;
	private ErrorEventHub.ErrorListener shareResultListener;
	private String text;
	private String imageUrl;
	private boolean sharing;

	public PlayControlView(Context context, boolean canShare, Channel channel) {
		this.channel = channel;
		this.canShare = canShare;
		rootView = new RelativeLayout(context);
		rootView.setBackgroundColor(0xcc000000);
		rootView.setClickable(true);
		rootView.setVisibility(View.GONE);
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		shareText = new TextView(context);
		shareText.setTextColor(Color.WHITE);
		shareText.setGravity(Gravity.CENTER);
		box.addView(shareText);
		shareButton = new Button(context);
		shareButton.setText("分享");
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (weiboPanelListener == null || weiboPanelListener.onShow()) {
					share();
				}
			}
		});
		box.addView(shareButton);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootView.addView(box, params);
		setShareInfo(null, null);
	}

	public View getView() {
		return rootView;
	}

	public void setNetworkManager(AdConfig networkManager) {
		this.networkManager = networkManager;
	}

	public void setShareListener(ShareListener listener) {
		shareListener = listener;
	}

	public void setWeiboPanelListener(WeiboPanelListener listener) {
		weiboPanelListener = listener;
	}

	public void setShareResultListener(ErrorEventHub.ErrorListener listener) {
		shareResultListener = listener;
	}

	/**
	 * The text and the link to share; null takes the channel's name and, when it can be shared, its
	 * share info.
	 */
	public void setShareInfo(String text, String imageUrl) {
		this.text = text != null ? text : channel.name;
		this.imageUrl = imageUrl != null || !canShare ? imageUrl : channel.shareInfo;
		shareText.setText(this.text);
	}

	/**
	 * Shows the panel; with no signed-in account the panel listener opens the sign-in chooser
	 * instead, and refreshShare shows the panel after the sign-in.
	 */
	public void show() {
		if (weiboPanelListener == null || weiboPanelListener.onShow()) {
			rootView.setVisibility(View.VISIBLE);
			rootView.bringToFront();
		}
	}

	public void hide() {
		rootView.setVisibility(View.GONE);
	}

	/**
	 * Called after a successful sign-in: back to the panel, and the share goes out.
	 */
	public void refreshShare() {
		rootView.setVisibility(View.VISIBLE);
		rootView.bringToFront();
		share();
	}

	private void share() {
		if (sharing) {
			return;
		}
		sharing = true;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				for (int type = 1; type <= 5; type++) {
					Weibo weibo = AccountManager.getInstance().getWeibo(type);
					if (weibo.isLoggedIn()) {
						try {
							weibo.share(imageUrl == null ? text : text + " " + imageUrl);
							return null;
						} catch (WeiboException e) {
							return e.getMessage();
						}
					}
				}
				return "not signed in";
			}

			@Override
			protected void onPostExecute(String error) {
				sharing = false;
				if (error == null) {
					if (shareListener != null) {
						shareListener.onShare();
					}
				} else if (shareResultListener != null) {
					shareResultListener.onError(1, 0, error);
				}
			}
		}.execute();
	}
}
