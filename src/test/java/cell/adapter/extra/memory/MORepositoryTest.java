package cell.adapter.extra.memory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

public class MORepositoryTest {

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private MORepository mor;

	@After
	public void close() {
		if (null != this.mor) {
			this.mor.close();
		}
		this.executor.shutdown();
	}

	@Test
	public void aFutureQueuedWhileItsIdleSliceIsBeingDroppedStillRuns() throws Exception {
		// Opens once the drop of the removed key's slice has begun; the 200 ms pause keeps that
		// drop in progress while the key is put and applied again.
		final CountDownLatch checking = new CountDownLatch(1);
		this.mor = new MORepository(new MORepositoryObserver() {
			public void preputMOR(String key) {
			}

			public void removedMOR(String key) {
			}

			// The scheduler calls this on its way to dropping the slice of a removed key; in a
			// shared memory it broadcasts the deletion, which takes a while.
			public void correctRemoved(String key) {
				checking.countDown();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// shorter pause
				}
			}
		}, this.executor);

		this.mor.putIgnoreLock("k", new MemoryObject(new JSONObject().put("v", 1), 1L), false);
		this.mor.apply("k", new LockFuture() {
			@Override
			public void acquired(String key) {
				// Removing under the lock empties the slice, which sends the scheduler into
				// correctRemoved.
				remove();
			}
		});
		assertTrue(checking.await(3, TimeUnit.SECONDS));

		// The key comes back and is applied again while the emptied slice is being dropped
		this.mor.putIgnoreLock("k", new MemoryObject(new JSONObject().put("v", 2), 2L), false);
		final CountDownLatch acquired = new CountDownLatch(1);
		// apply must accept the key and the new future must still fire, rather than joining the
		// slice being dropped and never running.
		assertTrue(this.mor.apply("k", new LockFuture() {
			@Override
			public void acquired(String key) {
				acquired.countDown();
			}
		}));
		assertTrue(acquired.await(3, TimeUnit.SECONDS));
	}
}
