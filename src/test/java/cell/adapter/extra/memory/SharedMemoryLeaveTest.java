package cell.adapter.extra.memory;

import org.junit.After;
import org.junit.Test;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import static cell.adapter.NucleusAdapterTest.await;
import static org.junit.Assert.*;

public class SharedMemoryLeaveTest extends ClusterTest {

	/** The others stop without handing values on, to a node that may be gone already. */
	@After
	public void noHandOver() {
		// JUnit runs a subclass's @After before the inherited stopNodes, so the flag is already
		// off when the nodes are stopped.
		for (SharedMemory memory : this.started) {
			memory.getConfig().onlineSync = false;
		}
	}

	@Test
	public void aLeavingNodeHandsItsValuesToTheOthers() throws Exception {
		SharedMemory[] m = nodes(21300, 3, c -> c.onlineSync = true);
		start(m);
		connected(m);
		for (int i = 0; i < 4; ++i) {
			m[0].put("k" + i, value(i));
		}
		assertTrue(await(3000, () -> m[1].contains("k3") && m[2].contains("k3")));

		// Moves each value, then announces the escape; the others' acks end the wait for them
		long begin = System.currentTimeMillis();
		m[0].stop();
		// The stop returns within 5 s because the acks end the wait, not a timeout.
		assertTrue(System.currentTimeMillis() - begin < 5000);
		// Together the two survivors now hold the four values locally.
		assertEquals(4, m[1].localSize() + m[2].localSize());
		for (int i = 0; i < 4; ++i) {
			assertEquals(i, m[1].get("k" + i).getInt("v"));
			assertEquals(i, m[2].get("k" + i).getInt("v"));
		}

		// After the leaver is taken as failed and the vote on its replacement ends (10 s)
		Thread.sleep(11000);
		for (int i = 0; i < 4; ++i) {
			assertEquals(i, m[1].get("k" + i).getInt("v"));
			assertEquals(i, m[2].get("k" + i).getInt("v"));
			// Exactly one survivor holds each key; the other routes to it.
			assertTrue(m[1].isLocal("k" + i) != m[2].isLocal("k" + i));
		}
	}

	@Test
	public void theLastNodeStopsCleanlyWithNobodyToHandItsValuesTo() throws Exception {
		SharedMemory[] m = nodes(21310, 1, c -> c.onlineSync = true);
		start(m);
		m[0].put("k", value(1));
		m[0].stop();
		// The port is free again, so the stop went through to the pipeline
		new DatagramSocket(new InetSocketAddress("127.0.0.1", 21310)).close();
	}
}
