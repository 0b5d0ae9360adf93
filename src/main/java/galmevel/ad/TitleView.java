package galmevel.ad;

import android.content.Context;

/**
 * The title ad's view; its item is a TitleAdItem, and a click opens the ad's link in the popup.
 */
public class TitleView extends AdView {

	public TitleView(Context context) {
		super(context);
	}
}
