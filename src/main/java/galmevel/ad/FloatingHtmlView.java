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
	 * Not passed on: the player hides the floating ad whenever an ad reports shown. The show has
	 * just passed canDisplay, so making it visible does not check it again; later returns do.
	 */
	@Override
	void notifyAdShown() {
		Object shown = currentAd;
		currentAd = null;
		setVisibility(VISIBLE);
		currentAd = shown;
		AdManager.getInstance().onFloatingAdShown(getContext(), channel.id);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable background = getBackground();
		if (background != null && background.getIntrinsicWidth() > 0 && background.getIntrinsicHeight() > 0) {
			setMeasuredDimension(Math.min(background.getIntrinsicWidth(), getMeasuredWidth()),
					Math.min(background.getIntrinsicHeight(), getMeasuredHeight()));
		} else {
			// No image (not loaded yet, or the ad was dropped): nothing to show or tap.
			setMeasuredDimension(0, 0);
		}
	}
}
