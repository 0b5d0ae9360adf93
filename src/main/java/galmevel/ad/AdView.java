package galmevel.ad;

import static unnamed.AdPopupView.report;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import galmevel.MediaPlay.GalmevelEnvironment;

import unnamed.AdBannerItem;
import unnamed.AdConfig;
import unnamed.AdFloatingItem;
import unnamed.Channel;

/**
 * Base of the SDK's ad views. A subclass loads currentAd for channel and reports through the
 * notify methods: shown (onAdShow), and done or failed, which ends the loading phase
 * (onAdComplete). A click goes to handleAdClick. Both listeners that are set, an OnAdListener and
 * a Listener, are told. Impression and click trackers of an ad are sent with a GET.
 */
public class AdView extends RelativeLayout {

	public interface OnAdListener {
		void onAdClick(AdView view);

		void onAdShow(AdView view);

		void onAdComplete(AdView view);
	}

	public interface Listener {
		void onAdClick(AdView view);

		void onAdShow(AdView view);

		void onAdComplete(AdView view);
	}

	public interface OnAdTimeOutListener {
		void onAdTimeOut(AdView view);
	}

	protected Channel channel;
	protected AdConfig adConfig;
	protected Object currentAd;
	private OnAdListener onAdListener;
	private Listener listener;

	public AdView(Context context) {
		super(context);
		adConfig = GalmevelEnvironment.getNetworkManager();
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		adConfig = GalmevelEnvironment.getNetworkManager();
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		adConfig = GalmevelEnvironment.getNetworkManager();
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public Object getAdItem() {
		return currentAd;
	}

	public void setOnAdListener(OnAdListener listener) {
		onAdListener = listener;
	}

	public void setOnAdListener(Listener listener) {
		this.listener = listener;
	}

	void handleAdClick() {
		if (currentAd instanceof AdBannerItem) {
			report(((AdBannerItem) currentAd).thirdClick);
		} else if (currentAd instanceof AdFloatingItem) {
			report(((AdFloatingItem) currentAd).thirdClick);
		}
		if (onAdListener != null) {
			onAdListener.onAdClick(this);
		}
		if (listener != null) {
			listener.onAdClick(this);
		}
	}

	void notifyAdShown() {
		if (currentAd instanceof AdBannerItem) {
			report(((AdBannerItem) currentAd).statisticsUrl);
			report(((AdBannerItem) currentAd).thirdStatistics);
		} else if (currentAd instanceof AdFloatingItem) {
			report(((AdFloatingItem) currentAd).statisticsUrl);
			report(((AdFloatingItem) currentAd).thirdStatistics);
		}
		if (onAdListener != null) {
			onAdListener.onAdShow(this);
		}
		if (listener != null) {
			listener.onAdShow(this);
		}
	}

	/**
	 * There is no ad to show, so the loading phase may end.
	 */
	void notifyAdFailed() {
		notifyAdComplete();
	}

	/**
	 * The ad has run its time.
	 */
	void notifyAdComplete() {
		if (onAdListener != null) {
			onAdListener.onAdComplete(this);
		}
		if (listener != null) {
			listener.onAdComplete(this);
		}
	}
}
