package galmevel.ad;

import android.content.Context;
import android.view.View;

import unnamed.AdManager;

/**
 * The title ad's view; its item is a TitleAdItem, and a click opens the ad's link in the popup.
 * It holds the control bar's title: a tap on the title is a click on the channel's stored title ad.
 */
public class TitleView extends AdView {

	public TitleView(Context context) {
		super(context);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentAd = AdManager.getInstance().getTitleAd(channel.id);
				if (currentAd != null) {
					handleAdClick();
				}
			}
		});
	}
}
