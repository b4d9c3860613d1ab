/*
 * Integration tests for the Pedestal cluster. Before any test, it starts an HTTP sink for reports,
 * slave 1 and the master from properties files on background threads, and slave 2 in this process.
 * The master sends hash indexes 1 to 5000 to slave 1 and 5001 to 10000 to slave 2, so the tests
 * can read slave 2's table to see where a key went. Tests reach the cluster through
 * PedestalConnector and share these static nodes. The last test runs PedestalConnectionProbe,
 * capturing its standard output. After all tests, stopNodes stops both nodes through their
 * properties and requires their threads to end.
 */
package cell.adapter.extra;

import static cell.adapter.NucleusAdapterTest.await;
import static cell.adapter.NucleusAdapterTest.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import cell.adapter.tool.PedestalConnectionProbe;
import cell.core.net.Endpoint;
import cell.util.Utils;

/**
 * A master and slave 1 started from properties files as Pedestal.main does, slave 2 in process so
 * that its table can be read.
 */
public class PedestalTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Properties slaveProp;
	private static Properties masterProp;
	private static Thread slaveNode;
	private static Thread masterNode;
	private static PedestalSlave slave2;
	private static Endpoint master;
	private static int masterNodePort;
	private static HttpServer reports;
	/**
	 * Filled by the HTTP server's handler thread and polled by the report test.
	 */
	private static LinkedBlockingQueue<String> reported = new LinkedBlockingQueue<String>();

	private static Properties write(String name, String text) throws Exception {
		File file = folder.newFile(name);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		// The file is read back through Pedestal's own loader, so the nodes get properties parsed
		// as Pedestal parses them.
		return new Pedestal(file.getPath()).loadProperties();
	}

	/**
	 * Starts the node and runs it until its marker file is deleted.
	 */
	private static Thread run(final Properties prop) {
		final Pedestal pedestal = new Pedestal(null);
		// start must succeed on the calling thread; only waitFor, which blocks, moves to the
		// node's thread.
		assertTrue(pedestal.start(prop));
		Thread node = new Thread() {
			@Override
			public void run() {
				pedestal.waitFor(prop);
			}
		};
		node.start();
		return node;
	}

	@BeforeClass
	public static void startNodes() throws Exception {
		reports = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		reports.createContext("/report", exchange -> {
			reported.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		reports.start();

		int slavePort = freePort();
		int slave2Port = freePort();
		int masterPort = freePort();
		masterNodePort = freePort();
		// Slave 1 and slave 2 share this storage folder.
		String storage = folder.newFolder("storage").getPath() + "/";

		slaveProp = write("slave.properties", "name=pedestal-test-slave\nhost=127.0.0.1\nport=" + slavePort
				+ "\ncapacity=100\nexpiry=3600000\nstorage=" + storage + "\nvalue.size=256\n");
		slaveNode = run(slaveProp);

		// Name, capacity 100, host, port, storage, key place 48 and value place 256.
		slave2 = new PedestalSlave("test-slave-2", 100, "127.0.0.1", slave2Port, storage, 48, 256);
		assertTrue(slave2.setup());

		masterProp = write("master.properties", "name=pedestal-test-master\nhost=127.0.0.1\nport=" + masterNodePort
				+ "\npedestal.host=127.0.0.1\npedestal.port=" + masterPort
				+ "\nslave.1.host=127.0.0.1\nslave.1.port=" + slavePort + "\nslave.1.range=1 - 5000"
				+ "\nslave.2.host=127.0.0.1\nslave.2.port=" + slave2Port + "\nslave.2.range=5001 - 10000"
				+ "\nreport.url=http://127.0.0.1:" + reports.getAddress().getPort() + "/report\nreport.period=1\n");
		masterNode = run(masterProp);
		master = new Endpoint("127.0.0.1", masterPort);
	}

	@AfterClass
	public static void stopNodes() throws Exception {
		// A fresh Pedestal stops each node through its properties. Both threads get up to 15
		// seconds to end, and their liveness is asserted only after the other resources are
		// released.
		new Pedestal(null).stop(masterProp);
		new Pedestal(null).stop(slaveProp);
		masterNode.join(15000);
		slaveNode.join(15000);
		slave2.teardown();
		reports.stop(0);
		assertFalse("stop ends the master", masterNode.isAlive());
		assertFalse("stop ends the slave", slaveNode.isAlive());
	}

	private static PedestalConnector connect(Endpoint endpoint) throws Exception {
		final PedestalConnector connector = new PedestalConnector(endpoint, null);
		// A two-second sync timeout bounds each blocking call below.
		connector.setSyncTimeout(2000);
		connector.start();
		assertTrue(await(5000, connector::isReady));
		return connector;
	}

	@Test
	public void masterRoutesKeysByRangeAndRelaysAnswers() throws Exception {
		PedestalConnector connector = connect(master);
		try {
			int onSlave2 = 0;
			for (int i = 0; i < 20; ++i) {
				connector.asynPut("key-" + i, new JSONObject().put("i", i).put("timestamp", 100 + i));
			}
			for (int i = 0; i < 20; ++i) {
				String key = "key-" + i;
				assertEquals(i, connector.syncGet(key).getInt("i"));
				// The index is the unsigned hash modulo 10000 plus 1, from 1 to 10000: a remainder
				// of 4999 gives 5000 for slave 1, and 5000 gives 5001 for slave 2.
				long index = (Utils.hashString(key) & 0xFFFFFFFFL) % 10000 + 1;
				// The key must be readable on slave 2 exactly when its index exceeds 5000.
				assertEquals(key, index > 5000, null != slave2.read(key));
				onSlave2 += (index > 5000) ? 1 : 0;
			}
			// Both slaves must receive some of the 20 keys.
			assertTrue(onSlave2 > 0 && onSlave2 < 20);
			// Binding the master node's port must fail, proving the node holds it.
			try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", masterNodePort))) {
				fail("the master binds its own port");
			} catch (BindException e) {
				// The master's node is there
			}

			// The stored timestamp field was 100 + 3; naming the field "i" returns 3, and a
			// missing key gives 0.
			assertEquals(103, connector.syncGetTimestamp("key-3"));
			assertEquals(3, connector.syncGetTimestamp("key-3", "i"));
			assertEquals(0, connector.syncGetTimestamp("missing"));

			connector.asynDelete("key-4");
			assertTrue(await(2000, () -> null == connector.syncGet("key-4")));
			long begin = System.currentTimeMillis();
			connector.syncDelete("key-5");
			// An answer within 1500 ms, below the two-second timeout, shows the master answered
			// DEL rather than the wait running out.
			assertTrue("the master answers DEL", System.currentTimeMillis() - begin < 1500);
			assertNull(connector.syncGet("key-5"));
		} finally {
			connector.stop();
		}
	}

	@Test
	public void masterReportsSlavePerformance() throws Exception {
		// Waits up to ten seconds for the first report, which may come from either slave.
		String report = reported.poll(10, TimeUnit.SECONDS);
		assertNotNull(report);
		JSONObject json = new JSONObject(report);
		assertTrue(json.getString("name").startsWith("pedestal-test-slave") || json.getString("name").equals("test-slave-2"));
		assertTrue(json.has("writes") && json.has("capacity"));
	}

	@Test
	public void freshSlaveRecordsItsCascade() throws Exception {
		String storage = folder.getRoot() + "/fresh/";
		// Constructing the slave, without setup, must write its cascade file.
		new PedestalSlave("fresh", 40000, "127.0.0.1", freePort(), storage, 48, 64);
		assertTrue(new File(storage + "fresh_0.ptb.ptc").exists());
	}

	@Test
	public void connectorWithoutMasterGivesNullAtOnce() throws Exception {
		// Nothing listens on this port, so syncGet must return null before the sync timeout
		// expires.
		PedestalConnector connector = new PedestalConnector(new Endpoint("127.0.0.1", freePort()), null);
		connector.start();
		try {
			long begin = System.currentTimeMillis();
			assertNull(connector.syncGet("any"));
			assertTrue(System.currentTimeMillis() - begin < connector.getSyncTimeout());
		} finally {
			connector.stop();
		}
	}

	@Test
	public void connectorSwitchesToTheBackupMaster() throws Exception {
		int primaryPort = freePort();
		// A master pointed at its own port with no slaves, used only as the primary to lose.
		PedestalMaster primary = new PedestalMaster("primary", "127.0.0.1", primaryPort);
		primary.setPedestalHost("127.0.0.1", primaryPort);
		assertTrue(primary.setup());
		final PedestalConnector connector = connect(new Endpoint("127.0.0.1", primaryPort));
		// The backup is the cluster's running master.
		connector.setBackupPedestal(master);
		try {
			primary.teardown();
			// Once the primary stops, the connector must lose readiness within three seconds, then
			// regain it through the backup within 15.
			assertTrue(await(3000, () -> !connector.isReady()));
			assertTrue(await(15000, connector::isReady));
			connector.asynPut("backup-key", new JSONObject().put("v", 1));
			assertEquals(1, connector.syncGet("backup-key").getInt("v"));
		} finally {
			connector.stop();
			// The primary is torn down again here so it ends even if the test fails earlier.
			primary.teardown();
		}
	}

	@Test
	public void probeReportsConnectionAndTimestamps() throws Exception {
		PedestalConnector connector = connect(master);
		// The probe's output must later show this stored timestamp, 42.
		connector.asynPut("probe-key", new JSONObject().put("timestamp", 42));
		connector.stop();

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is redirected to a buffer and restored in finally, even if the probe
		// throws.
		System.setOut(new PrintStream(buf, true));
		try {
			// main ends with System.exit, so the probe is run as main runs it
			PedestalConnectionProbe probe = new PedestalConnectionProbe("127.0.0.1", master.getPort());
			probe.probe();
			probe.queryTimestamp("probe-key");
			probe.queryTimestamp("no-such-key");
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		assertTrue(printed, printed.contains("Probe connect OK"));
		assertTrue(printed, printed.contains("Getting timestamp OK - Key: probe-key - 42"));
		assertTrue(printed, printed.contains("Getting timestamp FAILED - Key: no-such-key"));
	}

}
