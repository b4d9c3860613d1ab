/* Stand-in for the framework's cell.util.CachedQueueExecutor: a small working replacement, written from this project's calls. */
package cell.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread pool of at most maxThreads threads in front of an unbounded FIFO queue. Threads are
 * started on demand and end after 60 seconds idle. With maxThreads 1 tasks run one at a time
 * in submission order.
 */
public class CachedQueueExecutor extends ThreadPoolExecutor {

	private static final AtomicInteger poolCount = new AtomicInteger(0);

	private CachedQueueExecutor(int maxThreads) {
		super(maxThreads, maxThreads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new NamedThreadFactory("CachedQueueExecutor-" + poolCount.incrementAndGet()));
		this.allowCoreThreadTimeOut(true);
	}

	public static CachedQueueExecutor newCachedQueueThreadPool(int maxThreads) {
		return new CachedQueueExecutor(maxThreads);
	}

	private static final class NamedThreadFactory implements ThreadFactory {

		private final String prefix;

		private final AtomicInteger threadCount = new AtomicInteger(0);

		private NamedThreadFactory(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, this.prefix + "-" + this.threadCount.incrementAndGet());
			thread.setDaemon(false);
			return thread;
		}
	}
}
