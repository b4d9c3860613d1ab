/*
 * Tests the peer lifecycle of NucleusAdapter: peers connecting, failing after silence, recovering,
 * and restarting on the same port. Further tests cover AdaptiveJitterBuffer reordering and gap
 * skipping, and the congestion listener. Recorder subclasses the adapter and writes each callback
 * into thread-safe queues and lists, which the test thread polls or reads. The static helpers
 * freePort and await are also imported by CelletAdapterTest and PedestalTest. Each adapter that
 * start creates is recorded and torn down after every test.
 */
package cell.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import cell.adapter.gene.Gene;
import cell.adapter.gene.GeneHeader;
import cell.core.net.Endpoint;

public class NucleusAdapterTest {

	/**
	 * Adapters created through start, torn down after each test even on failure.
	 */
	private List<NucleusAdapter> adapters = new ArrayList<NucleusAdapter>();

	/**
	 * A UDP port that is free now.
	 */
	public static int freePort() throws Exception {
		// Binding port 0 lets the system choose a free UDP port. The socket closes on return, so
		// the port is free again but may be taken before the caller binds it.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Waits up to the given time for the condition.
	 */
	public static boolean await(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms, checking the condition before the deadline. A condition that holds at
		// the end still returns true, and false comes only once the time has passed with the
		// condition still false; 5000 ms allows about 250 polls.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/**
	 * Records every callback as "event host:port".
	 */
	static class Recorder extends NucleusAdapter {

		/**
		 * Queues let a test block for a gene with a timeout. The copy-on-write lists let it read
		 * events while the adapter's threads append them.
		 */
		LinkedBlockingQueue<Gene> received = new LinkedBlockingQueue<Gene>();
		LinkedBlockingQueue<Gene> sent = new LinkedBlockingQueue<Gene>();
		List<String> events = new CopyOnWriteArrayList<String>();
		List<Gene> failed = new CopyOnWriteArrayList<Gene>();

		Recorder(int port, boolean ordered) {
			// A fresh tag each time, as a new process has
			super("test-" + port, "tag-" + System.nanoTime(), "127.0.0.1", port, ordered);
		}

		/**
		 * The lifecycle and tick hooks are left empty because the tests observe only sends,
		 * receipts, failures and connection events.
		 */
		protected void onStart() {
		}

		protected void onReady() {
		}

		protected void onStop() {
		}

		/**
		 * Records the Gene passed to the send hook, so a test can check it is the very instance
		 * handed to transport.
		 */
		protected void onSend(Endpoint endpoint, Gene gene) {
			this.sent.add(gene);
		}

		protected void onReceive(Endpoint endpoint, Gene gene) {
			this.received.add(gene);
		}

		protected void onTick(NucleusAdapter adapter) {
		}

		protected void onTransportFailure(Endpoint endpoint, Gene gene) {
			this.failed.add(gene);
		}

		protected void onConnected(Endpoint endpoint) {
			// super runs first, so the adapter's own handling happens before the event is
			// recorded. The text uses Endpoint's string form, which tests build the same way.
			super.onConnected(endpoint);
			this.events.add("connected " + endpoint);
		}

		protected void onDisconnected(Endpoint endpoint) {
			super.onDisconnected(endpoint);
			this.events.add("disconnected " + endpoint);
		}

		protected void onFailureAdded(Endpoint endpoint) {
			super.onFailureAdded(endpoint);
			this.events.add("failureAdded " + endpoint);
		}

		protected void onFailureRemoved(Endpoint endpoint) {
			super.onFailureRemoved(endpoint);
			this.events.add("failureRemoved " + endpoint);
		}
	}

	private Recorder start(int port, boolean ordered) {
		Recorder adapter = new Recorder(port, ordered);
		this.adapters.add(adapter);
		// Setup is asserted after the adapter is recorded, so a failed setup is still torn down.
		assertTrue(adapter.setup());
		return adapter;
	}

	@After
	public void tearDown() {
		for (NucleusAdapter adapter : this.adapters) {
			adapter.teardown();
		}
	}

	@Test
	public void peersComeOnlineAndExchangeGenesBothWays() throws Exception {
		final Recorder a = start(freePort(), false);
		final Recorder b = start(freePort(), false);
		a.addEndpoint(b.getSelfEndpoint());
		b.addEndpoint(a.getSelfEndpoint());

		// Both directions must be connected within five seconds, and a's first recorded event is
		// the connection to b.
		assertTrue(await(5000, () -> a.hasConnected(b.getSelfEndpoint()) && b.hasConnected(a.getSelfEndpoint())));
		assertEquals(1, a.getOnlineEndpointsNum());
		assertEquals("connected " + b.getSelfEndpoint(), a.events.get(0));

		Gene gene = new Gene("HELLO");
		// A Cyrillic header value checks that non-ASCII header text survives transport.
		gene.setHeader("Key", "ключ");
		gene.setPayload("{\"a\":1}");
		assertTrue(a.transport(b.getSelfEndpoint(), gene));

		Gene got = b.received.poll(3, TimeUnit.SECONDS);
		assertEquals("HELLO", got.getName());
		assertEquals("ключ", got.getHeader("Key"));
		assertEquals("{\"a\":1}", got.getPayload());
		// The receiver sees a Host header carrying the sender's host.
		assertEquals(a.getSelfEndpoint().getHost(), got.getHeader(GeneHeader.Host));
		// onSend gets the same Gene object, not a copy.
		assertSame(gene, a.sent.poll(3, TimeUnit.SECONDS));

		// b's only peer is a, so the broadcast must reach a.
		b.broadcast(new Gene("BACK"));
		assertEquals("BACK", a.received.poll(3, TimeUnit.SECONDS).getName());
		// Heartbeats never reach onReceive
		assertTrue(a.received.isEmpty() && b.received.isEmpty());
	}

	@Test
	public void silentPeerIsFailedAndRecoversWhenSetUpAgain() throws Exception {
		final Recorder a = start(freePort(), false);
		final Recorder b = start(freePort(), false);
		final Endpoint bep = b.getSelfEndpoint();
		// Only a lists b: b learns of a from its heartbeats
		a.addEndpoint(bep);
		assertTrue(await(5000, () -> a.hasConnected(bep) && b.hasConnected(a.getSelfEndpoint())));

		// After b stops, a must mark it failed within ten seconds, having recorded exactly
		// connected, disconnected and failureAdded in that order.
		b.teardown();
		assertTrue(await(10000, () -> a.isFailureEndpoint(bep)));
		assertFalse(a.hasConnected(bep));
		assertEquals(List.of("connected " + bep, "disconnected " + bep, "failureAdded " + bep), a.events);

		Gene gene = new Gene("LOST");
		// Transport to a failed endpoint returns false and passes the same gene to
		// onTransportFailure.
		assertFalse(a.transport(bep, gene));
		assertSame(gene, a.failed.get(0));

		// b comes back on its old port. Events 3 and 4 must be failureRemoved then connected, and
		// the failure mark is gone.
		assertTrue(b.setup());
		assertTrue(await(5000, () -> a.hasConnected(bep)));
		assertFalse(a.isFailureEndpoint(bep));
		assertEquals(List.of("failureRemoved " + bep, "connected " + bep), a.events.subList(3, 5));
	}

	@Test
	public void peerRestartedAtOnceIsReportedDisconnectedAndConnected() throws Exception {
		final Recorder a = start(freePort(), false);
		final Recorder b = start(freePort(), false);
		final Endpoint aep = a.getSelfEndpoint();
		b.addEndpoint(aep);
		assertTrue(await(5000, () -> b.hasConnected(aep)));

		// The replacement Recorder binds the same port with a fresh tag. b must report a
		// disconnect and a reconnect within three seconds, giving three events in total.
		a.teardown();
		start(aep.getPort(), false);
		// Well within the silent period
		assertTrue(await(3000, () -> b.events.size() == 3));
		assertEquals(List.of("connected " + aep, "disconnected " + aep, "connected " + aep), b.events);
		assertTrue(b.hasConnected(aep));
	}

	@Test
	public void notReadyAdapterFailsTransportAtOnce() throws Exception {
		// Never set up, so transport must fail at once and report the gene through
		// onTransportFailure.
		Recorder a = new Recorder(freePort(), false);
		Gene gene = new Gene("X");
		assertFalse(a.transport(new Endpoint("127.0.0.1", 9), gene));
		assertSame(gene, a.failed.get(0));
	}

	@Test
	public void setupFailsWhenThePortIsTaken() throws Exception {
		Recorder a = start(freePort(), false);
		// b asks for the port a already holds, so setup returns false and b stays not ready.
		Recorder b = new Recorder(a.getSelfEndpoint().getPort(), false);
		assertFalse(b.setup());
		assertFalse(b.isReady());
	}

	@Test
	public void jitterBufferHandsOneSendersGenesOnInSeqOrderOnItsOwnThread() throws Exception {
		LinkedBlockingQueue<String> names = new LinkedBlockingQueue<String>();
		List<String> threads = new CopyOnWriteArrayList<String>();
		// The listener records the delivering thread's name and each gene's name.
		AdaptiveJitterBuffer buffer = new AdaptiveJitterBuffer((endpoint, gene) -> {
			threads.add(Thread.currentThread().getName());
			names.add(gene.getName());
		});
		try {
			Endpoint sender = new Endpoint("127.0.0.1", 1);
			// Gene 2 arrives after 3 and 4, so 3 and 4 are held until 2 fills the gap; the output
			// must be G1 to G5 in order.
			for (int seq : new int[]{1, 3, 4, 2, 5}) {
				Gene gene = new Gene("G" + seq);
				gene.setHeader(GeneHeader.Seq, Integer.toString(seq));
				buffer.put(sender, gene);
			}
			StringBuilder order = new StringBuilder();
			for (int i = 0; i < 5; ++i) {
				order.append(names.poll(3, TimeUnit.SECONDS));
			}
			assertEquals("G1G2G3G4G5", order.toString());
			// The first delivery runs on the buffer's listener thread, not on the thread that
			// called put.
			assertEquals("AdaptiveJitterBufferListenerThread", threads.get(0));
		} finally {
			buffer.close();
		}
	}

	@Test
	public void lostGeneIsSkippedAfterAShortWait() throws Exception {
		LinkedBlockingQueue<String> names = new LinkedBlockingQueue<String>();
		List<Integer> jitters = new CopyOnWriteArrayList<Integer>();
		// Overriding fireJitter records the delta of each call; this run must produce exactly 1
		// then 2.
		AdaptiveJitterBuffer buffer = new AdaptiveJitterBuffer((endpoint, gene) -> names.add(gene.getName())) {
			@Override
			protected void fireJitter(Entity entity, int delta, long timestamp) {
				jitters.add(delta);
			}
		};
		try {
			Endpoint sender = new Endpoint("127.0.0.1", 1);
			// Seq 8 never arrives, so G9 is delivered only after the buffer stops waiting for it,
			// and G10 follows.
			for (int seq : new int[]{7, 9, 10}) {
				Gene gene = new Gene("G" + seq);
				gene.setHeader(GeneHeader.Seq, Integer.toString(seq));
				buffer.put(sender, gene);
			}
			assertEquals("G7", names.poll(3, TimeUnit.SECONDS));
			assertEquals("G9", names.poll(3, TimeUnit.SECONDS));
			assertEquals("G10", names.poll(3, TimeUnit.SECONDS));
			assertEquals(List.of(1, 2), jitters);
		} finally {
			buffer.close();
		}
	}

	@Test
	public void floodFromOnePeerIsReportedAsCongestion() throws Exception {
		final Recorder a = start(freePort(), false);
		final Recorder b = start(freePort(), false);
		final List<Integer> counts = new CopyOnWriteArrayList<Integer>();
		final List<Endpoint> congested = new CopyOnWriteArrayList<Endpoint>();
		// The listener receives the adapter, the endpoint and a packet count.
		b.addListener((adapter, endpoint, packets) -> {
			congested.add(endpoint);
			counts.add(packets);
		});

		// 3000 genes sent without pause must trigger a report within five seconds naming a's
		// endpoint, with more than 1000 packets counted.
		for (int i = 0; i < 3000; ++i) {
			a.transport(b.getSelfEndpoint(), new Gene("FLOOD"));
		}
		assertTrue(await(5000, () -> !congested.isEmpty()));
		assertEquals(a.getSelfEndpoint(), congested.get(0));
		assertTrue(counts.get(0) > 1000);
	}

}
