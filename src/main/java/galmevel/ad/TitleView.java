package galmevel.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import unnamed.AdManager;
import unnamed.TitleAdItem;

/**
 * The title ad: the channel's stored title ad as a line of text. It is gone while there is none;
 * a click goes to the listener, which opens the ad's link.
 */
public class TitleView extends AdView {
	private TextView textView;

	public TitleView(Context context) {
		super(context);
		setVisibility(View.GONE);
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentAd != null) {
					handleAdClick();
				}
			}
		});
	}

	public void showAd() {
		TitleAdItem item = channel == null ? null : AdManager.getInstance().getTitleAd(channel.id);
		currentAd = item;
		if (item == null || item.title == null) {
			setVisibility(View.GONE);
			notifyAdFailed();
			return;
		}
		textView.setText(item.title);
		setVisibility(View.VISIBLE);
		notifyAdShown();
	}
}
