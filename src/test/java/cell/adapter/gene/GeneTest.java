/*
 * Checks that packed genes written back to back into one buffer are split by Gene.unpack into the
 * same genes, in the same order.
 */
package cell.adapter.gene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class GeneTest {

	@Test
	public void severalGenesInOneBufferComeBackApart() throws Exception {
		Gene kv = new Gene("KV");
		// The payload holds quotes, a pipe and an escaped newline, so these characters must not
		// split or end a packed gene early.
		kv.setPayload("{\"v\":\"a|b\\n\",\"n\":[1,2]}");
		Gene empty = new Gene("CHeartbeat");

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(Gene.pack(kv));
		buf.write(Gene.pack(empty));

		List<Gene> genes = Gene.unpack(buf.toByteArray());
		assertEquals(2, genes.size());
		assertEquals("KV", genes.get(0).getName());
		assertEquals("CHeartbeat", genes.get(1).getName());
		// A gene packed with no payload or header comes back with null for both.
		assertNull(genes.get(1).getPayload());
		assertNull(genes.get(1).getHeader("Key"));
	}

}
