/*
 * Builds a two-file PedestalTable cascade and checks PedestalTableExporter against it. The
 * exporter is always given the first file, ps_0.ptb, and must also reach the linked table through
 * it. The tests cover the text export written by main, the map returned by export(), a rebuild
 * with new place sizes, a rebuild in a child JVM whose default charset is ISO-8859-1, and a linked
 * table whose header is all zeros.
 */
package cell.adapter.tool;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cell.adapter.extra.PedestalTable;
import cell.adapter.extra.PedestalTableTest;

public class PedestalTableExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A slave's two cascaded tables, name_0.ptb and name_1.ptb. */
	private PedestalTable slaveTables(File dir, int keySize, int valueSize) {
		PedestalTable t = new PedestalTable(dir + "/ps_0.ptb", false, keySize, valueSize);
		// The second table is linked before open. Both use the same sizes, so later calls can
		// reopen the files that earlier ones wrote.
		t.link(new PedestalTable(dir + "/ps_1.ptb", false, keySize, valueSize));
		t.open();
		return t;
	}

	private static String text(Map<String, JSONObject> map) {
		// JSONObject does not override equals, so maps are compared as text. The TreeMap sorts by
		// key, which makes the text independent of HashMap order.
		return new TreeMap<String, JSONObject>(map).toString();
	}

	@Test
	public void exportsTheCascadeAndRebuildsItWithNewSizes() throws Exception {
		File dir = tmp.newFolder();
		String[] c = PedestalTableTest.collidingKeys();
		long now = System.currentTimeMillis();
		Map<String, JSONObject> stored = new HashMap<String, JSONObject>();
		Set<String> lines = new HashSet<String>();
		PedestalTable t = slaveTables(dir, 48, 64);
		// The expiry is 7 days (604800000 ms), so the first key, three days old, is still live and
		// must be exported.
		t.setExpiry(7 * 86400000L);
		for (int i = 0; i < 3; ++i) {
			// The first key is three days older than the one sharing its slot in the next table.
			long time = i == 0 ? now - 3 * 86400000L : now + i;
			JSONObject value = new JSONObject().put("n", i);
			t.insert(c[i], value, time);
			stored.put(c[i], value);
			lines.add(c[i] + "|" + time + "|" + value);
		}
		// Two of the three colliding keys ended up in the linked table, so the export must walk
		// the cascade.
		assertEquals(2, t.getNext().getLength());
		t.close();

		File out = new File(dir, "out.txt");
		PedestalTableExporter.main(new String[] { dir + "/ps_0.ptb", out.getPath() });
		// Lines are compared as a set, so their order does not matter; each is key|time|value with
		// the time that was inserted.
		assertEquals(lines, new HashSet<String>(Files.readAllLines(out.toPath())));
		assertEquals(text(stored), text(new PedestalTableExporter(dir + "/ps_0.ptb").export()));

		new PedestalTableExporter(dir + "/ps_0.ptb").resetPlaceSize(64, 128);
		PedestalTable r = slaveTables(dir, 48, 64);
		// The linked table is reopened with the old sizes 48 and 64, yet it reports the new value
		// size of 128, and all 3 entries survive.
		assertEquals(128, r.getNext().getValuePlaceSize());
		assertEquals(3, r.totalLength());
		for (String k : c) assertEquals(stored.get(k).toString(), r.select(k).value.toString());
		r.close();

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// With no arguments main prints "No arguments". System.out is restored in finally, so
			// later tests keep the console even if main throws.
			PedestalTableExporter.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("No arguments", printed.toString().trim());
	}

	/** Rebuilds the table given in args[0], for the test below. */
	public static void main(String[] args) {
		new PedestalTableExporter(args[0]).resetPlaceSize(48, 128);
	}

	@Test
	public void rebuildKeepsTextWhateverTheDefaultCharset() throws Exception {
		File dir = tmp.newFolder();
		String key = "\u540d\u5b57";
		JSONObject value = new JSONObject().put("\u57ce\u5e02", "\u5317\u4eac");
		PedestalTable t = new PedestalTable(dir + "/u.ptb", false, 48, 64);
		t.open();
		t.insert(key, value);
		t.close();
		// Runs this class's main in a fresh JVM on the same classpath. Its output is discarded,
		// and its working directory is the temporary folder.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1",
				"-cp", System.getProperty("java.class.path"), getClass().getName(), dir + "/u.ptb")
				.directory(dir).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		// Exit code 0 means the rebuild ran without an uncaught exception.
		assertEquals(0, p.waitFor());
		Map<String, JSONObject> expected = new HashMap<String, JSONObject>();
		expected.put(key, value);
		// The key and value use characters outside ISO-8859-1, so they read back intact only if
		// the rebuild did not use the default charset.
		assertEquals(text(expected), text(new PedestalTableExporter(dir + "/u.ptb").export()));
	}

	@Test(expected = IOException.class)
	public void exportOfACascadeWithABrokenHeaderFails() throws Exception {
		File dir = tmp.newFolder();
		slaveTables(dir, 48, 64).close();
		// Overwrites the linked table with 128 zero bytes, so its header is unreadable.
		Files.write(new File(dir, "ps_1.ptb").toPath(), new byte[128]);
		new PedestalTableExporter(dir + "/ps_0.ptb").export(dir + "/out.txt");
	}
}
