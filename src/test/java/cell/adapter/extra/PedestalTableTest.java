/*
 * Tests PedestalTable, a file-backed hash table that stores JSON values in fixed rows of a key
 * place and a value place. A table can be linked to a next table and can run in memory or file
 * mode. Keys are located by two hashes: hash takes its home slot modulo 32768, as PedestalSlave
 * computes it, and offset comes from a shared HashTable. The tests cover cascading, reopening in
 * both modes, writes queued on a late executor, and size taken from an existing file. They also
 * cover expiry and probing on collisions, a corrupted row, offsets above two gigabytes, and values
 * too large for a row. collidingKeys supplies keys that share one home slot.
 */
package cell.adapter.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cell.util.CachedQueueExecutor;
import cell.util.Utils;

public class PedestalTableTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One HashTable is shared by the tests and every table they build, so offsets agree across
	 * tables.
	 */
	private static final HashTable HT = new HashTable();

	// The key hashes as PedestalSlave computes them.
	static long hash(String key) {
		// Masking keeps the low 32 bits as an unsigned value, so -1 becomes 4294967295 and the
		// slot taken modulo 32768 is never negative.
		return Utils.hashString(key) & 0xFFFFFFFFL;
	}

	static long offset(String key) {
		return HT.hashString(key) & 0xFFFFFFFFL;
	}

	static void put(PedestalTable t, String key, JSONObject value) {
		// Asserts that the insert succeeds, so any refused write fails the test at once.
		assertEquals(true, t.insert(hash(key), offset(key), key, value, -1));
	}

	static JSONObject get(PedestalTable t, String key) {
		PedestalTable.Entity e = t.select(hash(key), offset(key));
		// Gives null when select finds no entity for the key.
		return null == e ? null : e.value;
	}

	/** Three keys with the same home slot. */
	public static String[] collidingKeys() {
		// Tries k0, k1 and so on, keeping the keys seen for each slot joined by spaces. It returns
		// the first three that share a slot. Keys hold no spaces, so splitting restores them, and
		// by pigeonhole the loop ends within 65537 keys.
		Map<Long, String> seen = new HashMap<Long, String>();
		Map<Long, Integer> count = new HashMap<Long, Integer>();
		for (int i = 0; ; ++i) {
			String key = "k" + i;
			long slot = hash(key) % 32768;
			seen.merge(slot, key, (a, b) -> a + " " + b);
			if (count.merge(slot, 1, Integer::sum) == 3) return seen.get(slot).split(" ");
		}
	}

	/** A cascade of two tables, built as PedestalSlave builds its own. */
	private PedestalTable chain(File dir, boolean memory, ExecutorService executor) {
		// Key place 48 and value place 256 for both tables; the next table is linked before open.
		PedestalTable t = new PedestalTable(dir + "/s_0.ptb", memory, executor, HT, 48, 256);
		t.link(new PedestalTable(dir + "/s_1.ptb", memory, executor, HT, 48, 256));
		t.open();
		return t;
	}

	private void job(boolean memory) throws Exception {
		File dir = tmp.newFolder();
		String[] c = collidingKeys();
		// 600 characters, more than the 256-byte value place.
		String big = String.join("", Collections.nCopies(300, "xy"));
		// The table's own executor
		PedestalTable t = chain(dir, memory, null);
		put(t, "a", new JSONObject().put("n", 1));
		put(t, c[0], new JSONObject().put("n", 2));
		put(t, c[1], new JSONObject().put("n", 3));
		put(t, "big", new JSONObject().put("s", big));
		put(t, "gone", new JSONObject().put("n", 4));
		assertNotNull(t.delete(hash("gone"), offset("gone")));
		assertNull(get(t, "gone"));
		// Rows are written in the order they were changed, so none of these comes back.
		for (int i = 0; i < 2000; ++i) {
			// 2000 insert and delete pairs; afterwards the chain holds exactly four live rows, one
			// of them in the next table.
			put(t, "pair" + i, new JSONObject().put("n", i));
			t.delete(hash("pair" + i), offset("pair" + i));
		}
		assertEquals(1, t.getNext().getLength());
		assertEquals(4, t.totalLength());
		// The .ptc file beside the first table holds the next table's file name as UTF-8.
		assertEquals("s_1.ptb", new String(Files.readAllBytes(new File(dir, "s_0.ptb.ptc").toPath()), "UTF-8"));
		Set<String> keys = new HashSet<String>();
		// Walks the chain through getNext until null, collecting every live key.
		for (PedestalTable p = t; null != p; p = p.getNext()) p.forEach(e -> keys.add(e.key));
		assertEquals(new HashSet<String>(java.util.Arrays.asList("a", c[0], c[1], "big")), keys);
		t.close();

		// The reopened chain runs its writes on a four-thread pool owned by the test, which shuts
		// it down at the end.
		ExecutorService executor = CachedQueueExecutor.newCachedQueueThreadPool(4);
		PedestalTable r = chain(dir, memory, executor);
		assertEquals(4, r.totalLength());
		assertEquals(1, get(r, "a").getInt("n"));
		assertEquals(2, get(r, c[0]).getInt("n"));
		assertEquals(3, get(r, c[1]).getInt("n"));
		assertEquals(big, get(r, "big").getString("s"));
		assertNull(get(r, "gone"));
		// cleanup empties every table in the chain, so the total length drops to zero and earlier
		// keys are gone.
		r.cleanup();
		assertEquals(0, r.totalLength());
		assertNull(get(r, "a"));
		assertNull(get(r, c[1]));
		r.close();
		executor.shutdown();
	}

	@Test
	public void storesCascadesReopensAndCleansUpInFileAndMemoryMode() throws Exception {
		job(false);
		// Each run makes its own folder, so file mode and memory mode do not share files.
		job(true);
	}

	/** Runs each task late on its own thread, as a busy pool would. */
	static class LateExecutor extends AbstractExecutorService {
		/**
		 * Each task waits 300 ms on a new thread before running. The other methods do nothing, so
		 * a table using this executor never blocks on its shutdown.
		 */
		public void execute(Runnable task) {
			new Thread(() -> {
				try { Thread.sleep(300); } catch (InterruptedException e) { }
				task.run();
			}).start();
		}
		public void shutdown() { }
		public List<Runnable> shutdownNow() { return Collections.emptyList(); }
		public boolean isShutdown() { return false; }
		public boolean isTerminated() { return false; }
		public boolean awaitTermination(long t, TimeUnit u) { return true; }
	}

	@Test
	public void writesLeftToTheExecutorAreNotLost() throws Exception {
		File dir = tmp.newFolder();
		// File mode: a delete followed by a new write of the same key keeps the new row.
		PedestalTable f = new PedestalTable(dir + "/f.ptb", false, new LateExecutor(), HT, 48, 64);
		f.open();
		put(f, "a", new JSONObject().put("n", 1));
		f.delete(hash("a"), offset("a"));
		put(f, "a", new JSONObject().put("n", 2));
		// 500 ms exceeds the 300 ms delay, so every queued write has run before the read.
		Thread.sleep(500);
		assertEquals(2, get(f, "a").getInt("n"));
		f.close();
		// Memory mode: close waits for writes still queued.
		PedestalTable m = new PedestalTable(dir + "/m.ptb", true, new LateExecutor(), HT, 48, 64);
		m.open();
		put(m, "b", new JSONObject().put("n", 3));
		// close comes right after the put, well inside the 300 ms delay; reading 3 on reopening
		// shows close waited for the queued write.
		m.close();
		PedestalTable r = new PedestalTable(dir + "/m.ptb", true, new LateExecutor(), HT, 48, 64);
		r.open();
		assertEquals(3, get(r, "b").getInt("n"));
		r.close();
	}

	@Test
	public void reopeningTakesThePlaceSizesOfTheFile() throws Exception {
		String[] c = collidingKeys(); // stored in three neighbouring rows
		String file = tmp.newFolder() + "/r.ptb";
		// No executor or hash table given, so open makes both.
		PedestalTable t = new PedestalTable(file, true, 48, 64);
		t.open();
		for (String k : c) t.insert(k, new JSONObject().put("k", k));
		t.close();
		// Asked for 256, yet the reopened table reports the file's value place of 64.
		PedestalTable u = new PedestalTable(file, true, 48, 256);
		u.open();
		assertEquals(64, u.getValuePlaceSize());
		u.insert(c[0], new JSONObject().put("k", "new"));
		u.close();
		// Reopening in file mode shows the three rows and the overwritten value read from disk.
		PedestalTable r = new PedestalTable(file, false, 48, 256);
		r.open();
		assertEquals(3, r.getLength());
		assertEquals("new", r.select(c[0]).value.getString("k"));
		assertEquals(c[1], r.select(c[1]).value.getString("k"));
		assertEquals(c[2], r.select(c[2]).value.getString("k"));
		r.close();
	}

	/** Stores a long value in a table named without a folder; exits 0 if it reads back. */
	public static void main(String[] args) throws Exception {
		// A bare file name resolves against the process's working directory, which the launching
		// test sets to a temporary folder.
		PedestalTable t = new PedestalTable("b.ptb", false, 48, 256);
		t.open();
		t.insert("big", new JSONObject().put("s", args[0]));
		PedestalTable.Entity e = t.select("big");
		t.close();
		// Exit code 0 only when the entity exists and holds the same string; otherwise 1.
		System.exit(null != e && args[0].equals(e.value.getString("s")) ? 0 : 1);
	}

	@Test
	public void overflowOfATableInTheWorkingFolder() throws Exception {
		// Runs this class's main in a child JVM on the same class path, inside a fresh folder,
		// passing 300 characters, which exceed the 256-byte value place. Output is discarded and
		// only the exit code is checked.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), getClass().getName(), String.join("", Collections.nCopies(150, "xy")))
				.directory(tmp.newFolder()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
	}

	@Test
	public void collisionsExpiryAndProbingInOneTable() throws Exception {
		String[] c = collidingKeys();
		long now = System.currentTimeMillis();
		PedestalTable t = new PedestalTable(tmp.newFolder() + "/c.ptb", false, 48, 64);
		// With expiry at 1000 ms, the first row, timestamped 5000 ms ago, is already expired on
		// insert.
		t.setExpiry(1000);
		t.open();
		t.insert(c[0], new JSONObject().put("n", 0), now - 5000);
		Set<String> seen = new HashSet<String>();
		t.forEach(e -> seen.add(e.key));
		assertEquals(0, seen.size()); // expired, so skipped
		// An expired occupant of the home slot gives way.
		t.insert(c[1], new JSONObject().put("n", 1), now);
		assertEquals(1, t.getLength());
		assertNull(t.select(c[0]));
		// A live occupant does not: the new key is probed into another slot, keeping its time.
		t.insert(c[2], new JSONObject().put("n", 2), now - 10);
		assertEquals(2, t.getLength());
		// The probed row keeps the timestamp passed to insert.
		assertEquals(now - 10, t.select(c[2]).timestamp);
		assertEquals(1, t.select(c[1]).value.getInt("n"));
		// The probed key is updated, not stored twice.
		t.insert(c[2], new JSONObject().put("n", 3), now);
		assertEquals(2, t.getLength());
		// delete returns the entity it removed, holding the latest value.
		assertEquals(3, t.delete(c[2]).value.getInt("n"));
		assertNull(t.select(c[2]));
		t.close();
	}

	@Test
	public void aRowThatIsNotAnEntityReadsAsMissing() throws Exception {
		File f = new File(tmp.newFolder(), "j.ptb");
		PedestalTable t = new PedestalTable(f.getPath(), false, 48, 64);
		t.open();
		put(t, "a", new JSONObject().put("n", 1));
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// The value place of a's row starts at 128 + slot × (48 + 64) + 48; for slot 10 that
			// is 1296. "{bad" is not valid JSON there, so the row reads as missing.
			raf.seek(128 + hash("a") % 32768 * 112 + 48);
			raf.write("{bad".getBytes());
		}
		assertNull(get(t, "a"));
		t.close();
	}

	@Test
	public void rowsPastTwoGigabytesOfALargeValuePlace() throws Exception {
		File f = new File(tmp.newFolder(), "l.ptb");
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.writeInt(0x140D0001);
			// Key place 48, value place 65536 and 32768, the slot count the hashes are taken
			// modulo; the first int is copied as the table writes it.
			raf.writeInt(48);
			raf.writeInt(65536);
			raf.writeInt(32768);
			// 128 + 32768 × 65584 = 2149056640 bytes. The file is sized sparse, so it takes almost
			// no disk space.
			raf.setLength(128 + 32768L * (48 + 65536)); // sparse
		}
		String key = "k";
		// Slot 32744 or higher: that row starts at 2147482624 and ends past 2147483648, and any
		// later slot starts past it.
		for (int i = 0; hash(key) % 32768 < 32744; ++i) key = "k" + i;
		PedestalTable t = new PedestalTable(f.getPath(), false, 48, 65536);
		t.open();
		put(t, key, new JSONObject().put("n", 1));
		assertEquals(1, get(t, key).getInt("n"));
		t.close();
	}

	@Test
	public void whatDoesNotFitIsRefusedOrKeptInAFileOfItsOwn() throws Exception {
		File dir = tmp.newFolder();
		PedestalTable t = new PedestalTable(dir + "/o.ptb", false, 48, 256);
		t.open();
		JSONObject big = new JSONObject().put("s", String.join("", Collections.nCopies(150, "xy")));
		// A 49-character key exceeds the 48-byte key place, so insert refuses it.
		assertEquals(false, t.insert(String.join("", Collections.nCopies(49, "k")), new JSONObject()));
		// The external file cannot be made, so nothing is stored.
		t.insert("no/such", big);
		assertEquals(0, t.getLength());
		put(t, "big", big);
		// The 300-character value does not fit in 256 bytes, so it is kept in big.os beside the
		// table, and delete removes that file.
		assertEquals(true, new File(dir, "big.os").exists());
		t.delete("big");
		assertEquals(false, new File(dir, "big.os").exists());
		t.close();
	}
}
