/*
 * Loads the channel's stored image ad on a background AsyncTask and shows it centred over the
 * player. showAd starts a LoadTask. A cached image goes straight to show. An image that is not
 * cached is requested, and show is posted once it arrives. show reports the ad as shown and starts
 * hideTask for the ad's duration; hideTask hides the view and reports the ad complete.
 */
package galmevel.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import galmevel.MediaPlay.GalmevelEnvironment;

import unnamed.AdActionImageItem;
import unnamed.AdManager;
import unnamed.DrawableFileCache;

/**
 * The in-play image ad: the channel's stored image ad, centred over the player for its duration
 * (until the next showAd when the duration is 0). The view is gone while no ad shows. A click on
 * the image goes to the listener (dial, SMS or popup).
 */
public class AdImageView extends AdView {
	private ImageView imageView;
	private DrawableFileCache loader;
	/**
	 * Posted by show after the ad's duration; ends the ad as a completed one, which also ends any
	 * loading phase waiting on it.
	 */
	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			setVisibility(View.GONE);
			notifyAdComplete();
		}
	};

	public AdImageView(Context context) {
		super(context);
		loader = GalmevelEnvironment.getDrawableCache();
		setVisibility(View.GONE);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		addView(imageView, params);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before the first shown ad do nothing, so handleAdClick never reports a
				// click without an item.
				if (currentAd != null) {
					handleAdClick();
				}
			}
		});
	}

	public void showAd() {
		if (channel == null) {
			throw new IllegalStateException("channel must be set before load ad.");
		}
		new LoadTask().execute();
	}

	private void show(AdActionImageItem item, Drawable drawable) {
		currentAd = item;
		imageView.setImageDrawable(drawable);
		setVisibility(View.VISIBLE);
		notifyAdShown();
		// Drops the previous ad's timer so it cannot hide this newer ad early; with duration 0
		// none is posted and the ad stays until the next showAd. Duration 5 hides it after 5000
		// ms.
		removeCallbacks(hideTask);
		if (item.duration > 0) {
			postDelayed(hideTask, item.duration * 1000L);
		}
	}

	final class LoadTask extends AsyncTask<Void, Void, Drawable> {
		AdActionImageItem item;

		@Override
		protected Drawable doInBackground(Void... voids) {
			GalmevelEnvironment.ensureInitialized();
			AdManager.getInstance().getAdSource(String.valueOf(channel.type));
			item = AdManager.getInstance().getImageAd(channel.id);
			// A null item makes onPostExecute report failure; a missing loader leaves the view
			// hidden without a report.
			if (item == null || loader == null) {
				return null;
			}
			Drawable[] drawables = loader.loadDrawables(DrawableFileCache.DRAWABLE_TYPE_AD_LOADING, item);
			if (drawables != null && drawables[0] != null) {
				return drawables[0];
			}
			final AdActionImageItem ad = item;
			// The image is not cached yet: it is requested here, and the callback posts show to
			// the view's UI thread. Returning null keeps onPostExecute from showing anything now.
			loader.requestImage(DrawableFileCache.DRAWABLE_TYPE_AD_LOADING, item, new DrawableFileCache.DrawableCallback() {
				@Override
				public void onDrawablesLoaded(int id, Object sender, final Drawable[] drawables) {
					if (drawables != null && drawables.length > 0 && drawables[0] != null) {
						post(new Runnable() {
							@Override
							public void run() {
								show(ad, drawables[0]);
							}
						});
					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Drawable drawable) {
			if (item == null) {
				notifyAdFailed();
			} else if (drawable != null) {
				show(item, drawable);
			}
		}
	}
}
