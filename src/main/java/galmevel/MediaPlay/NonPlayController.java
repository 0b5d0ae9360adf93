package galmevel.MediaPlay;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galmevel.ad.AdView;
import galmevel.ad.LoadingView;

import unnamed.Channel;
import unnamed.DimenHelper;
import unnamed.ResourceHelper;

/**
 * The video screen's loading screen: the loading ad (or the channel's loading image), a progress
 * text and a back button. It covers the screen from its creation until dismiss.
 */
final class NonPlayController {
	private final RelativeLayout root;
	private final RelativeLayout layout;
	private final LoadingView loadingView;
	private final TextView progressText;
	private final Button backButton;
	private Channel channel;
	private AdView.OnAdListener adListener;
	private AdView.OnAdTimeOutListener adTimeOutListener;

	NonPlayController(Activity activity, RelativeLayout root, Channel channel) {
		this.root = root;
		this.channel = channel;
		layout = new RelativeLayout(activity);
		layout.setBackgroundColor(Color.BLACK);
		// A click on the loading screen is not passed to the player below it.
		layout.setClickable(true);

		loadingView = new LoadingView(activity);
		loadingView.setChannel(channel);
		// The end of a shown loading ad completes the loading phase, as a missing ad does.
		loadingView.setOnAdTimeOutListener(new LoadingView.TimeOutListener() {
			@Override
			public void onTimeOut(LoadingView instance) {
				if (adListener != null)
					adListener.onAdComplete(instance);
			}
		});
		layout.addView(loadingView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		progressText = new TextView(activity);
		progressText.setTextColor(Color.WHITE);
		progressText.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		textParams.bottomMargin = DimenHelper.dipToPx(activity, 30);
		layout.addView(progressText, textParams);

		backButton = new Button(activity);
		backButton.setText(ResourceHelper.getString(8));
		backButton.setVisibility(View.GONE);
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		layout.addView(backButton, backParams);

		root.addView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
	}

	void setOnAdListener(AdView.OnAdListener listener) {
		adListener = listener;
		loadingView.setOnAdListener(listener);
	}

	/**
	 * Kept for the screen's ad-timeout handling, which leaves the screen: the end of a shown
	 * loading ad, or a failed one, ends the loading phase through onAdComplete instead.
	 */
	void setOnAdTimeOutListener(AdView.OnAdTimeOutListener listener) {
		adTimeOutListener = listener;
	}

	void setBackButtonListener(View.OnClickListener listener) {
		backButton.setOnClickListener(listener);
	}

	void setChannel(Channel channel) {
		this.channel = channel;
		loadingView.setChannel(channel);
	}

	boolean isShown() {
		return layout.getParent() != null && layout.getVisibility() == View.VISIBLE;
	}

	void showBackButton() {
		backButton.setVisibility(View.VISIBLE);
	}

	void setProgressText(String text) {
		progressText.setText(text);
	}

	void setBackground() {
		layout.setBackgroundColor(Color.BLACK);
	}

	/**
	 * Shows the loading screen and loads the loading ad for the channel.
	 */
	void showLoading() {
		layout.setVisibility(View.VISIBLE);
		layout.bringToFront();
		loadingView.setVisibility(View.VISIBLE);
		if (channel != null)
			loadingView.showLoading();
	}

	void dismiss() {
		loadingView.setVisibility(View.GONE);
		layout.setVisibility(View.GONE);
	}

	/**
	 * Dismisses the loading screen. When the user leaves, it is also taken off the screen;
	 * otherwise showLoading can show it again when the screen returns.
	 */
	void release(boolean userExit) {
		dismiss();
		if (userExit)
			root.removeView(layout);
	}
}
