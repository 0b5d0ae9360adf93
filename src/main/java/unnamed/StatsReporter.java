package unnamed;

import android.content.Context;

import galmevel.MediaPlay.GalmevelEnvironment;

import java.util.HashMap;

/**
 * The SDK's analytics facade over AnalyticsTracker. instance, tracker and session are one object,
 * there from class load (the methods are static, so each name reaches them). The tracker itself
 * is made on first use, once a context is known; the first use and the first after each exit
 * start an application session. Without a context events are dropped.
 */
public class StatsReporter {
	public static final StatsReporter instance = new StatsReporter();
	public static final StatsReporter tracker = instance;
	public static final StatsReporter session = instance;
	private AnalyticsTracker analytics;
	private boolean started;

	private static synchronized AnalyticsTracker analytics(Context context) {
		if (instance.analytics == null) {
			if (context == null) {
				context = GalmevelEnvironment.getStatsContext();
			}
			if (context == null) {
				return null;
			}
			instance.analytics = new AnalyticsTracker(context.getApplicationContext());
		}
		if (!instance.started) {
			instance.started = true;
			instance.analytics.onAppStart();
		}
		return instance.analytics;
	}

	public static void onEventStart(String eventName) {
		AnalyticsTracker t = analytics(null);
		if (t != null) {
			t.trackEvent(eventName, "Custom_Event");
		}
	}

	public static void onEventEnd(String eventName) {
		AnalyticsTracker t = analytics(null);
		if (t != null) {
			t.endEvent(eventName);
		}
	}

	public static void onPageEnd(String pageName) {
		onEventEnd(pageName);
	}

	public static void onEvent(Context context, String eventName) {
		AnalyticsTracker t = analytics(context);
		if (t != null) {
			t.trackSimpleEvent(context, eventName);
		}
	}

	public static void onEvent(String eventName, HashMap attributes) {
		AnalyticsTracker t = analytics(null);
		if (t != null) {
			t.trackEventWithAttributes(eventName, eventName, attributes);
		}
	}

	public static void onError(Context context, String message) {
		AnalyticsTracker t = analytics(context);
		if (t != null) {
			t.reportException(context, message);
		}
	}

	/**
	 * Ends the application session: the exit event goes out at once.
	 */
	public static void submit(Context context) {
		AnalyticsTracker t = analytics(context);
		if (t != null) {
			t.onExit();
			instance.started = false;
		}
	}

	/** Starts a playback record under its request id. */
	public static void begin(HashMap attributes, String requestId) {
		AnalyticsTracker t = analytics(null);
		if (t != null) {
			t.startPlayback(attributes, requestId);
		}
	}

	public static void end(String requestId) {
		AnalyticsTracker t = analytics(null);
		if (t != null) {
			t.stopPlayback(requestId);
		}
	}
}
