/*
 * Runs two shared memory nodes with a pedestal master, backed by one slave, and checks that values
 * are backed up to the master, loaded from it, announced once loaded, freed against its copy and
 * trimmed by maintenance to the free quota. A connector on the master's endpoint lets the tests
 * read and write the master directly. Setup brings up the slave, then the master that lists it,
 * then the nodes pointing at the master, then the connector. Teardown goes the other way.
 */
package cell.adapter.extra.memory;

import cell.adapter.extra.PedestalConnector;
import cell.adapter.extra.PedestalMaster;
import cell.adapter.extra.PedestalSlave;
import cell.core.net.Endpoint;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static cell.adapter.NucleusAdapterTest.await;
import static org.junit.Assert.*;

public class SharedMemoryPedestalTest extends ClusterTest {

	private PedestalSlave slave;
	private PedestalMaster master;
	private PedestalConnector connector;
	private SharedMemory[] m;

	@Before
	public void startPedestalAndNodes() throws Exception {
		// The slave's storage path is given with a trailing slash.
		this.slave = new PedestalSlave("slave", 1000, "127.0.0.1", 21201, this.tmp.newFolder().getPath() + "/");
		assertTrue(this.slave.setup());
		this.master = new PedestalMaster("master", "127.0.0.1", 21200);
		this.master.setPedestalHost("127.0.0.1", 21200);
		this.master.addSlave(new Endpoint("127.0.0.1", 21201), 1, 10000);
		assertTrue(this.master.setup());

		this.m = nodes(21210, 2, c -> c.pedestal = new Endpoint("127.0.0.1", 21200));
		start(this.m);
		connected(this.m);
		this.connector = new PedestalConnector(new Endpoint("127.0.0.1", 21200), null);
		this.connector.start();
		assertTrue(await(5000, this.connector::isReady));
	}

	@After
	public void stopPedestal() {
		// Nodes are stopped here, before the pedestal goes down. Clearing started keeps the
		// inherited @After method, which runs after this one, from stopping them a second time.
		stopNodes();
		this.started.clear();
		this.connector.stop();
		this.master.teardown();
		this.slave.teardown();
	}

	/**
	 * Master entries hold the value under "value". -1 means the master has no entry for the key.
	 */
	private int stored(String key) {
		JSONObject json = this.connector.syncGet(key);
		return null != json ? json.getJSONObject("value").getInt("v") : -1;
	}

	@Test
	public void valuesAreBackedUpAndANodeWithoutThemReadsTheMaster() throws Exception {
		this.m[0].put("k", value(1));
		assertTrue(await(3000, () -> 1 == stored("k")));

		// A value that no node holds or routes
		this.connector.asynPut("only", new JSONObject().put("value", value(2)).put("timestamp", 12345L));
		assertEquals(2, this.m[1].get("only").getInt("v"));
		assertEquals(12345L, this.m[1].lastTimestamp("only"));
	}

	@Test
	public void aValueLoadedFromTheMasterIsAnnounced() throws Exception {
		long time = System.currentTimeMillis();
		for (String key : Arrays.asList("c", "g", "p", "t")) {
			this.connector.asynPut(key, new JSONObject().put("value", value(3)).put("timestamp", time));
		}
		assertTrue(await(3000, () -> 3 == stored("t")));
		assertEquals(3, this.m[0].get("c").getInt("v"));
		assertEquals(3, this.m[1].get("g").getInt("v"));
		assertEquals(3, this.m[1].peek("p").getInt("v"));
		assertEquals(time, this.m[1].lastTimestamp("t"));
		// Each node that loaded a key is the other's route to it
		assertTrue(await(3000, () -> !this.m[1].isLocal("c") && !this.m[0].isLocal("g")
				&& !this.m[0].isLocal("p") && !this.m[0].isLocal("t")));

		assertEquals(3, this.m[1].get("c").getInt("v"));
		this.m[0].put("c", value(4));
		assertEquals(4, this.m[1].get("c").getInt("v"));
		for (String key : Arrays.asList("g", "p", "t")) {
			this.m[0].remove(key);
			assertTrue(key, await(3000, () -> null == this.m[1].get(key)));
		}
	}

	@Test
	public void aRemoteLockOnAFreedKeyCarriesTheMastersCopy() throws Exception {
		this.m[0].put("k", value(1));
		// The test waits for the master's copy because, with a pedestal, the unforced free below
		// is expected to succeed.
		assertTrue(await(3000, () -> this.m[1].contains("k") && 1 == stored("k")));
		assertTrue(this.m[0].free("k", false));
		assertEquals(0, this.m[0].localSize());

		// The holder loads the key from the master to lock it for the other node
		assertEquals(1, this.m[1].applyGet("k").getInt("v"));
		assertTrue(await(3000, () -> !this.m[0].hasLocked("k")));
		assertEquals(1, stored("k"));
		assertEquals(1, this.m[0].get("k").getInt("v"));
	}

	@Test
	public void maintenanceFreesTheOldestValuesPastTheFreeQuota() throws Exception {
		// Put newest last; the repository lists them the other way round
		for (String key : Arrays.asList("e", "d", "c", "b", "a")) {
			// The char widens to its int code, so "e" stores 101. The last assertion compares 'e'
			// the same way.
			this.m[0].put(key, value(key.charAt(0)));
			// The pause keeps each put's time strictly after the one before, so the age order is
			// fixed.
			Thread.sleep(5);
		}
		// With a quota of 2, maintenance keeps only the two newest values, "a" and "b", on m[0].
		// "e" is still read through m[1] afterwards.
		this.m[0].getConfig().freeSize = 2;
		new Maintenance(this.m[0]).run();

		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(this.m[0].getAllLocalKeys()));
		assertEquals('e', this.m[1].get("e").getInt("v"));
	}
}
