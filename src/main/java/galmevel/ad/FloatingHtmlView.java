package galmevel.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;

import unnamed.AdManager;

/**
 * The floating ad over playback: a FloatingView the size of its ad image in the top corner. It
 * stays invisible until its ad is shown, and counts each show for the ad's frequency limit.
 */
public class FloatingHtmlView extends FloatingView {

	public FloatingHtmlView(Context context) {
		super(context);
		setVisibility(INVISIBLE);
	}

	public void showAd() {
		loadAd();
	}

	/**
	 * Not passed on: the player hides the floating ad whenever an ad reports shown.
	 */
	@Override
	void notifyAdShown() {
		AdManager.getInstance().onFloatingAdShown(getContext(), channel.id);
		setVisibility(VISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable background = getBackground();
		if (background != null && background.getIntrinsicWidth() > 0 && background.getIntrinsicHeight() > 0) {
			setMeasuredDimension(Math.min(background.getIntrinsicWidth(), getMeasuredWidth()),
					Math.min(background.getIntrinsicHeight(), getMeasuredHeight()));
		}
	}
}
