package cell.adapter.extra.memory;

import cell.adapter.extra.exception.LockException;
import cell.adapter.extra.protocol.CustomProtocol;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static cell.adapter.NucleusAdapterTest.await;
import static org.junit.Assert.*;

public class SharedMemoryTest extends ClusterTest {

	private SharedMemory[] m;

	@Before
	public void startNodes() throws Exception {
		// Nodes on 21000 to 21002, each connected to the other two before every test.
		this.m = nodes(21000, 3, c -> {});
		start(this.m);
		connected(this.m);
	}

	/**
	 * Polls up to 3 s; returns false on timeout, so callers must assert the result.
	 */
	private boolean everywhere(String key, boolean contained) throws InterruptedException {
		return await(3000, () -> m[0].contains(key) == contained && m[1].contains(key) == contained
				&& m[2].contains(key) == contained);
	}

	/** The value "v" read with a plain get, -1 while there is none or the key is locked. */
	private static int read(SharedMemory memory, String key) {
		try {
			JSONObject value = memory.get(key);
			return null != value ? value.getInt("v") : -1;
		} catch (LockException e) {
			// A locked key reads as -1, so an await keeps polling through the lock.
			return -1;
		}
	}

	@Test
	public void valuesAreSharedAndRemovedEverywhere() throws Exception {
		this.m[0].put("k", value(1));
		assertTrue(everywhere("k", true));

		assertEquals(1, this.m[1].get("k").getInt("v"));
		assertEquals(1, this.m[2].peek("k").getInt("v"));
		long time = this.m[0].lastTimestamp("k");
		assertTrue(time > 0);
		assertEquals(time, this.m[1].lastTimestamp("k"));
		// An unknown key has timestamp 0, while a known one carries the holder's timestamp on
		// every node.
		assertEquals(0, this.m[1].lastTimestamp("none"));

		assertTrue(this.m[0].isLocal("k"));
		assertFalse(this.m[1].isLocal("k"));
		assertEquals(Collections.singletonList(this.m[0].getLocalEndpoint()), this.m[2].getHoldingList("k"));
		// Unlike the routed key above, an unknown key gives null, not an empty list.
		assertNull(this.m[1].getHoldingList("none"));

		// A node that only routes the key removes it from the holder and from the third node
		this.m[1].remove("k");
		assertTrue(everywhere("k", false));
		assertNull(this.m[0].get("k"));
		assertNull(this.m[2].get("k"));
	}

	@Test
	public void locksAreTakenLocallyRemotelyAndInTurn() throws Exception {
		this.m[0].put("k", value(1));
		assertTrue(everywhere("k", true));

		// Local lock held until released: plain put and get refuse the key
		final CountDownLatch held = new CountDownLatch(1);
		final Object[] seen = new Object[2];
		// The lock stays held past acquired until local.release() below, so the refusals can be
		// checked in between.
		LockFuture local = this.m[0].apply("k", new LockFuture(false) {
			@Override
			public void acquired(String key) {
				seen[0] = isLocal();
				seen[1] = get().getInt("v");
				// Written under the lock; the remote lock below reads this 2.
				put(value(2));
				held.countDown();
			}
		});
		assertTrue(held.await(3, TimeUnit.SECONDS));
		assertEquals(Arrays.asList(true, 1), Arrays.asList(seen));
		try {
			this.m[0].put("k", value(9));
			fail("put of a locked key");
		} catch (LockException e) {
			// expected
		}
		try {
			this.m[0].get("k");
			fail("get of a locked key");
		} catch (LockException e) {
			// expected
		}
		local.release();
		assertTrue(await(3000, () -> !this.m[0].hasLocked("k")));

		// Remote lock from a node that routes the key, held while its put and get refuse it
		final CountDownLatch remoteHeld = new CountDownLatch(1);
		LockFuture remote = this.m[1].apply("k", new LockFuture(false) {
			@Override
			public void acquired(String key) {
				seen[0] = isLocal();
				seen[1] = get().getInt("v");
				put(value(3));
				remoteHeld.countDown();
			}
		});
		assertTrue(remoteHeld.await(3, TimeUnit.SECONDS));
		// The remote side sees isLocal false and the value written under the local lock.
		assertEquals(Arrays.asList(false, 2), Arrays.asList(seen));
		try {
			this.m[1].get("k");
			fail("get of a key locked remotely");
		} catch (LockException e) {
			// expected
		}
		remote.release();
		// Polled because the remote put reaches the holder only after the release.
		assertTrue(await(3000, () -> 3 == read(this.m[0], "k")));

		this.m[2].applyPut("k", value(4));
		assertTrue(await(3000, () -> 4 == read(this.m[0], "k")));
		assertEquals(4, this.m[2].applyGet("k").getInt("v"));
		long begin = System.currentTimeMillis();
		assertNull(this.m[2].applyGet("none"));
		// A key with no value gives null at once instead of waiting out a lock.
		assertTrue("applyGet of a key without value", System.currentTimeMillis() - begin < 2000);

		// A second apply, from another node, waits for the first to release
		final long[] times = new long[3];
		// Holds the lock 300 ms and stamps times[0] just before releasing, so times[1] >= times[0]
		// shows the second apply waited.
		this.m[0].apply("k", new LockFuture(false) {
			@Override
			public void acquired(String key) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					// ends the hold early
				}
				times[0] = System.currentTimeMillis();
				release();
			}
		});
		final CountDownLatch second = new CountDownLatch(1);
		this.m[1].apply("k", new LockFuture() {
			@Override
			public void acquired(String key) {
				times[1] = System.currentTimeMillis();
				second.countDown();
			}
		});
		assertTrue(second.await(3, TimeUnit.SECONDS));
		assertTrue(times[0] > 0 && times[1] >= times[0]);

		this.m[1].applyRemove("k");
		// After applyRemove the lock is gone and neither the holder nor the third node reads a
		// value.
		assertTrue(await(3000, () -> !this.m[0].hasLocked("k") && -1 == read(this.m[0], "k")
				&& -1 == read(this.m[2], "k")));
	}

	@Test
	public void customProtocolReachesTheOtherNodes() throws Exception {
		CustomProtocol protocol = new CustomProtocol();
		protocol.setData(new JSONObject().put("hello", "world"));
		this.m[0].broadcast(protocol);
		String expected = "custom {\"hello\":\"world\"}";
		assertTrue(await(3000, () -> this.events.get(1).contains(expected) && this.events.get(2).contains(expected)));
		// The sender does not get its own broadcast.
		assertFalse(this.events.get(0).contains(expected));
	}

	@Test
	public void freeNaturalizeAndExpiry() throws Exception {
		this.m[0].put("f1", value(1));
		this.m[0].put("f2", value(2));
		assertTrue(everywhere("f2", true));

		// Without a pedestal only a forced free drops a value
		assertFalse(this.m[0].free("f1", false));
		assertTrue(this.m[0].free("f1", true));
		assertTrue(this.events.get(0).contains("free f1 {\"v\":1}"));
		assertNull(this.m[0].get("f1"));
		// A node that routes the key frees it on the holder
		assertTrue(this.m[1].free("f2", true));
		assertTrue(await(3000, () -> 0 == this.m[0].localSize()));
		// Freeing an unknown key returns false even when forced.
		assertFalse(this.m[2].free("none", true));

		// The node that naturalizes a key becomes its route
		this.m[0].put("n", value(3));
		assertTrue(everywhere("n", true));
		// m[1] only routed "n" until now.
		this.m[1].naturalize("n");
		assertTrue(await(3000, () -> this.m[1].isLocal("n") && !this.m[0].isLocal("n")));
		assertTrue(this.m[0].getHoldingList("n").contains(this.m[1].getLocalEndpoint()));
		// It takes the value over from the holder, so every node still reads it
		assertTrue(await(3000, () -> 3 == read(this.m[0], "n") && 3 == read(this.m[1], "n")
				&& 3 == read(this.m[2], "n")));

		// Maintenance removes values older than the expiry, on every node
		this.m[2].put("e", value(4));
		assertTrue(everywhere("e", true));
		// A 300 ms expiry with a 400 ms wait makes "e" expired; maintenance on its holder removes
		// it everywhere.
		this.m[2].getConfig().expiry = 300;
		Thread.sleep(400);
		new Maintenance(this.m[2]).run();
		assertTrue(everywhere("e", false));
	}

	@Test
	public void aRouteReadBackAfterARestartIsDeletedByAnotherNode() throws Exception {
		this.m[0].put("k", value(1));
		assertTrue(everywhere("k", true));
		// The holder lets the value go, so no pursue brings the route back to the restarted node
		assertTrue(this.m[0].free("k", true));
		this.m[1].stop();
		// Same config and storage path, so the new instance reads back the route it stored.
		this.m[1] = new SharedMemory(this.m[1].getConfig());
		start(this.m[1]);
		// Waits on the new instance, now in m[1], as well as the other two.
		connected(this.m);

		this.m[2].remove("k");
		// Asked only afterwards, since asking loads the stored route
		Thread.sleep(500);
		assertFalse(this.m[1].contains("k"));
	}

	/** Applies the key from the node and returns once acquired, with the release still to come. */
	private static void acquire(SharedMemory memory, String key) throws InterruptedException {
		final CountDownLatch acquired = new CountDownLatch(1);
		memory.apply(key, new LockFuture() {
			@Override
			public void acquired(String key) {
				acquired.countDown();
			}
		});
		assertTrue(acquired.await(3, TimeUnit.SECONDS));
	}

	@Test
	public void nodesStopWithoutWaitingOutTheLocksInFlight() throws Exception {
		this.m[0].put("k", value(1));
		assertTrue(everywhere("k", true));

		// Lock held by m[1] and never released, so stop meets a lock in flight.
		acquire(this.m[1], "k");
		long begin = System.currentTimeMillis();
		this.m[1].stop();
		assertTrue("the lock's node", System.currentTimeMillis() - begin < 3000);

		// A lock taken from m[2] on a key held by m[0], stopped next.
		acquire(this.m[2], "k");
		begin = System.currentTimeMillis();
		this.m[0].stop();
		assertTrue("the key's holder", System.currentTimeMillis() - begin < 3000);
	}

	@Test
	public void newKeysAreAnnouncedWithoutWaitingOutTheBroadcastTimeout() throws Exception {
		long begin = System.currentTimeMillis();
		for (int i = 0; i < 20; ++i) {
			this.m[0].put("p" + i, value(i));
		}
		// Each announcement used to wait 500 ms whenever the send came before the wait
		assertTrue(System.currentTimeMillis() - begin < 1500);
		assertTrue(everywhere("p19", true));
	}
}
