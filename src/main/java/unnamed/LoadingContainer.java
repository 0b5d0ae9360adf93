package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import galmevel.ad.LoadingView;

/**
 * The embedded player's loading screen: the loading ad, with the host's own loading view
 * (contentView) on top when one is given.
 */
public class LoadingContainer extends RelativeLayout {
	public LoadingView adView;
	public Channel channel;
	public ViewGroup contentView;
	public RelativeLayout.LayoutParams contentParams;

	public LoadingContainer(Context context, LoadingView.TimeOutListener timeOutListener) {
		super(context);
		adView = new LoadingView(context);
		adView.setOnAdTimeOutListener(timeOutListener);
		addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
		adView.setChannel(channel);
	}

	/**
	 * Shows the loading screen and loads the loading ad for channel.
	 */
	public void show() {
		if (contentView != null && contentView.getParent() == null) {
			if (contentParams != null)
				addView(contentView, contentParams);
			else
				addView(contentView);
		}
		setVisibility(View.VISIBLE);
		adView.setVisibility(View.VISIBLE);
		if (channel != null) {
			adView.setChannel(channel);
			adView.showLoading();
		}
	}

	public void hide() {
		adView.setVisibility(View.GONE);
		setVisibility(View.GONE);
	}
}
