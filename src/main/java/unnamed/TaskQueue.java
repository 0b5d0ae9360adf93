/*
 * Submitted Runnables run one after another on a single thread. The executor creates that thread,
 * named by the constructor argument, through the factory below.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One background worker that runs the submitted tasks in order.
 */
public final class TaskQueue {
	private final ExecutorService worker;

	public TaskQueue(final String name) {
		worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				// Daemon, so a pending or running task does not keep the JVM from exiting.
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void submit(Runnable task) {
		worker.execute(task);
	}
}
