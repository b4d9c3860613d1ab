/*
 * Builds clusters of SharedMemory nodes on loopback ports for the tests that extend this class.
 * Each node gets its own endpoint, the full endpoint list and a fresh temporary storage folder,
 * and a listener that appends event strings to its own list in events, in the order the nodes were
 * made. Nodes are only made here; start() must be called to run them, and it records them so the
 * @After method stops them. connected() polls each node's private pipeline, through reflection,
 * until every node counts all the others online.
 */
package cell.adapter.extra.memory;

import cell.adapter.extra.protocol.CustomProtocol;
import cell.core.net.Endpoint;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import static cell.adapter.NucleusAdapterTest.await;
import static org.junit.Assert.assertTrue;

/**
 * Starts shared memory nodes on loopback, each listing all of them, and stops them after each test.
 */
public abstract class ClusterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected final List<SharedMemory> started = new ArrayList<SharedMemory>();

	/** Events seen by the listener of each node, as "ready", "free key value" or "custom data". */
	protected final List<List<String>> events = new ArrayList<List<String>>();

	/**
	 * Ports run from basePort upward, so basePort 21000 and num 3 give 21000, 21001 and 21002.
	 * tune runs after the storage path is set, so it can override it as well as any default.
	 */
	protected SharedMemory[] nodes(int basePort, int num, Consumer<SharedMemoryConfig> tune) throws Exception {
		List<Endpoint> endpoints = new ArrayList<Endpoint>();
		for (int i = 0; i < num; ++i) {
			endpoints.add(new Endpoint("127.0.0.1", basePort + i));
		}
		SharedMemory[] result = new SharedMemory[num];
		for (int i = 0; i < num; ++i) {
			SharedMemoryConfig config = new SharedMemoryConfig(endpoints.get(i), endpoints);
			config.storagePath = tmp.newFolder().getPath();
			tune.accept(config);
			result[i] = new SharedMemory(config);
			// Vector is a synchronized list, so the listener can append while a test reads it.
			final List<String> seen = new Vector<String>();
			events.add(seen);
			result[i].addListener(new SharedMemoryListener() {
				public void onReady(SharedMemory memory) {
					seen.add("ready");
				}

				public void onMemoryFree(SharedMemory memory, String key, JSONObject data, int size) {
					seen.add("free " + key + " " + data);
				}

				public void onCustomProtocolReceived(SharedMemory memory, CustomProtocol protocol) {
					seen.add("custom " + protocol.getData());
				}
			});
		}
		return result;
	}

	protected void start(SharedMemory... memories) {
		for (SharedMemory memory : memories) {
			// The node is recorded before it starts, so the @After method still stops it if start
			// throws.
			this.started.add(memory);
			memory.start();
		}
	}

	/** Waits until every node hears all the others. */
	protected void connected(final SharedMemory... memories) throws Exception {
		assertTrue("nodes connect", await(10000, () -> {
			for (SharedMemory memory : memories) {
				// Each node must count every other one: with three nodes, each needs two online.
				if (online(memory) < memories.length - 1) {
					return false;
				}
			}
			return true;
		}));
	}

	protected static int online(SharedMemory memory) {
		try {
			Field field = SharedMemory.class.getDeclaredField("pipeline");
			field.setAccessible(true);
			return ((Pipeline) field.get(memory)).getOnlineEndpointsNum();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static JSONObject value(int v) {
		return new JSONObject().put("v", v);
	}

	/**
	 * Only nodes passed to start() are stopped; nodes made but never started are left alone.
	 */
	@After
	public void stopNodes() {
		for (SharedMemory memory : this.started) {
			memory.stop();
		}
	}
}
