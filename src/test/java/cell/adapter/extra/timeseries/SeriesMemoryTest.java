package cell.adapter.extra.timeseries;

import cell.adapter.extra.memory.SharedMemory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class SeriesMemoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SeriesMemory s0;
	private SeriesMemory s1;

	/** List memory on port, segment memory on port + 2, four items a segment. */
	private SeriesMemory node(int port, int... all) throws Exception {
		// A segment size of 4 and thresholds far above what the test writes.
		StringBuilder text = new StringBuilder("host=127.0.0.1\nport=" + port + "\nproject.capacity=100\n"
				+ "project.segment.num=50\nproject.segment.size=4\nexpiry=3600000\nfree.expiry=3600000\n"
				+ "threshold.index=100000000\nthreshold.data=100000000\nstorage=" + this.tmp.newFolder().getPath() + "\n");
		for (int i = 0; i < all.length; ++i) {
			// Endpoints are numbered from 1.
			text.append("endpoint." + (i + 1) + ".host=127.0.0.1\nendpoint." + (i + 1) + ".port=" + all[i] + "\n");
		}
		File file = this.tmp.newFile();
		Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
		return new SeriesMemory(new SeriesMemoryConfig(file.getPath()));
	}

	@Before
	public void startNodes() throws Exception {
		// Ports 10 apart keep each node's port and port + 2 clear of the other's; both nodes list
		// both.
		this.s0 = node(21400, 21400, 21410);
		this.s1 = node(21410, 21400, 21410);
		this.s0.start();
		this.s1.start();
		// Both memories of each node hear the other node's
		Thread.sleep(1500);
	}

	@After
	public void stopNodes() {
		this.s0.stop();
		this.s1.stop();
	}

	private static List<Integer> values(List<SeriesItem> items) {
		List<Integer> result = new ArrayList<Integer>();
		for (SeriesItem item : items) {
			result.add(item.data.getInt("i"));
		}
		return result;
	}

	@Test(timeout = 60000)
	public void seriesAreAddedQueriedDeletedAndReadFromAnotherNode() throws Exception {
		// Times start a second ahead of now.
		long base = System.currentTimeMillis() + 1000;
		// Times 0..9 (x 10 ms from base), the first two added out of order
		int[] order = {1, 0, 2, 3, 4, 5, 6, 7, 8, 9};
		for (int i : order) {
			this.s0.add("s", new JSONObject().put("i", i), base + i * 10, true);
		}
		List<Integer> all = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		assertEquals(all, values(this.s0.query("s", base, base + 90)));
		// Both ends are inclusive: 30 to 50 ms gives items 3, 4 and 5.
		assertEquals(Arrays.asList(3, 4, 5), values(this.s0.query("s", base + 30, base + 50)));
		assertEquals(10, this.s0.size("s"));
		// Ten items at four a segment fill 4 + 4 + 2, so three segments.
		assertEquals(3, this.s0.numSegments("s"));

		assertEquals(all, values(this.s1.query("s", base, base + 90)));
		assertEquals(10, this.s1.size("s"));
		assertEquals(3, this.s1.numSegments("s"));

		// A cached list more than a second old is reloaded; the add used to wait 5 s on the old one
		Thread.sleep(1100);
		long begin = System.currentTimeMillis();
		// Lands in the third segment, making it 8, 9, 10.
		this.s0.add("s", new JSONObject().put("i", 10), base + 100, true);
		assertTrue(System.currentTimeMillis() - begin < 2000);
		assertEquals(11, this.s1.size("s"));

		// Removes times 0 to 40 inclusive, five items: the first segment entirely and item 4 of
		// the second, leaving 5, 6, 7 and 8, 9, 10 in two segments.
		assertEquals(5, this.s0.delete("s", base + 40));
		assertEquals(6, this.s0.size("s"));
		assertEquals(2, this.s0.numSegments("s"));
		assertEquals(Arrays.asList(5, 6, 7, 8, 9, 10), values(this.s0.query("s", base, base + 100)));
		assertEquals(Arrays.asList(5, 6, 7, 8, 9, 10), values(this.s1.query("s", base, base + 100)));
		assertEquals(6, this.s1.size("s"));
		assertEquals(2, this.s1.numSegments("s"));

		this.s0.free("s", base + 100);
		// Items stay readable after free.
		assertEquals(Arrays.asList(5, 6, 7, 8, 9, 10), values(this.s0.query("s", base, base + 100)));

		// Deleting every item keeps an empty segment that takes new items
		assertEquals(6, this.s0.delete("s", base + 100));
		this.s0.add("s", new JSONObject().put("i", 11), base + 110, true);
		// Read on s1, so it shows the new item reached the other node.
		assertEquals(Arrays.asList(11), values(this.s1.query("s", base, base + 110)));

		this.s0.delete("s");
		// Deleting the whole series leaves size 0 and no items on either node.
		assertEquals(0, this.s0.size("s"));
		assertEquals(0, this.s0.query("s", base, base + 100).size());
		assertEquals(0, this.s1.query("s", base, base + 100).size());
	}

	@Test(timeout = 60000)
	public void theFirstItemIsFoundByItsTime() throws Exception {
		// Stamped before the list and its first segment are made, as add(key, value) does
		long time = System.currentTimeMillis() - 1000;
		this.s0.add("s", new JSONObject().put("i", 0), time, true);
		assertEquals(Arrays.asList(0), values(this.s0.query("s", time - 1000, time)));
		// Deleted from s1, inclusive of time: one item.
		assertEquals(1, this.s1.delete("s", time));
		// A stopped node's lock fails, and size says so
		this.s1.stop();
		// A stopped node reports -1, not 0, for any key.
		assertEquals(-1, this.s1.size("t"));
	}

	@Test(timeout = 60000)
	public void aSegmentReadKeepsItsUnconfirmedItems() throws Exception {
		// Reads the private segmentMemory field by reflection; renaming that field breaks this
		// test.
		Field field = SeriesMemory.class.getDeclaredField("segmentMemory");
		field.setAccessible(true);
		SharedMemory memory = (SharedMemory) field.get(this.s0);
		long time = System.currentTimeMillis();
		// Puts the shared copy of segment g_0, with item 0, before the segment is built on it.
		memory.applyPut("g_0", new JSONObject().put("data", new JSONArray().put(new SeriesItem(1, time, new JSONObject().put("i", 0)).toJSON())));
		SeriesSegment segment = new SeriesSegment("g_0", 0, 4, time, memory);
		// Unconfirmed, so the read waits its second and keeps it beside the shared copy
		segment.add(2, new JSONObject().put("i", 1), time + 1);
		// The read returns the shared item and the unconfirmed one.
		assertEquals(Arrays.asList(0, 1), values(segment.get()));
	}
}
