/*
 * Checks when nodes become ready and fire "ready". In an empty, fresh cluster this only happens
 * once the safe latch times out. A node joining a node that holds data becomes ready once it is
 * pursued.
 */
package cell.adapter.extra.memory;

import org.junit.Test;

import static cell.adapter.NucleusAdapterTest.await;
import static org.junit.Assert.*;

public class SharedMemoryReadyTest extends ClusterTest {

	@Test
	public void aFreshClusterBecomesReadyWhenTheSafeLatchTimesOut() throws Exception {
		SharedMemory[] m = nodes(21100, 2, c -> {});
		start(m);
		connected(m);
		assertFalse(m[0].isReady() || m[1].isReady());

		// With no data no pursue opens the latch: maintenance does, 20 s after start, on its 30 s round
		assertTrue(await(40000, () -> m[0].isReady() && m[1].isReady()));
		// Node 0's listener saw exactly one event, the "ready".
		assertEquals(1, this.events.get(0).size());
		assertEquals("ready", this.events.get(1).get(0));
	}

	@Test
	public void aNodeJoiningNodesWithDataIsReadyOnceItIsPursued() throws Exception {
		SharedMemory[] m = nodes(21110, 2, c -> {});
		start(m[0]);
		m[0].put("k", value(1));
		start(m[1]);

		assertTrue(await(5000, () -> m[1].isReady()));
		assertEquals("ready", this.events.get(1).get(0));
		assertEquals(1, m[1].get("k").getInt("v"));
	}
}
