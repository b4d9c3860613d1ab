/*
 * Runs SeriesMemoryTool.main with no arguments and checks the index and data size estimates it
 * prints.
 */
package cell.adapter.tool;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SeriesMemoryToolTest {

	@Test
	public void printsTheIndexAndDataEstimates() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SeriesMemoryTool.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// Random strings of fixed lengths and 13-digit times give fixed sizes.
		assertEquals("Index: 1.32 MB\nData: 16.42 KB", printed.toString().trim().replace("\r", ""));
	}
}
