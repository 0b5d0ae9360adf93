package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Checks every interval ms on the main thread whether the view is shown (attached, it and its
 * parents visible) and reports each change to the listener. It runs from construction until
 * stopTask.
 */
public final class ViewVisibilityMonitor {

	public interface VisibilityListener {
		void onVisibilityChanged(boolean visible);
	}

	public boolean running;
	public Handler handler;
	public Runnable stopTask;
	public long interval = 1000;
	private final View view;
	private final VisibilityListener listener;
	private boolean lastVisible;

	private final Runnable checkTask = new Runnable() {
		@Override
		public void run() {
			boolean visible = view.isShown();
			if (visible != lastVisible) {
				lastVisible = visible;
				listener.onVisibilityChanged(visible);
			}
			if (running) {
				handler.postDelayed(this, interval);
			}
		}
	};

	public ViewVisibilityMonitor(Context context, View view, VisibilityListener listener) throws ClassNotFoundException {
		this.view = view;
		this.listener = listener;
		handler = new Handler(Looper.getMainLooper());
		stopTask = new Runnable() {
			@Override
			public void run() {
				running = false;
				handler.removeCallbacks(checkTask);
			}
		};
		running = true;
		handler.post(checkTask);
	}
}
