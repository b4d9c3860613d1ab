/*
 * Carries a delete request for one key, with a timestamp, as a "DEL" gene made only of headers.
 * toGene writes SN, Key and Timestamp as text, and parse reads the same three back.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.util.Utils;

public class DeleteProtocol implements Protocol{
	public static final String NAME = "DEL";
	private long sn;
	private String key;
	private long timestamp;
	
	public DeleteProtocol(String key, long timestamp) {
		this(Utils.randomUnsignedLong(), key, timestamp);
	}
	
	public DeleteProtocol(long sn, String key, long timestamp) {
		this.sn = sn;
		this.key = key;
		this.timestamp = timestamp;
	}

	public long getSN(){
		return sn;
	}

	public String getKey() {
		return key;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public Gene toGene() {
		Gene gene = new Gene(NAME);
		gene.setHeader("SN", String.valueOf(sn));
		gene.setHeader("Key", key);
		gene.setHeader("Timestamp", String.valueOf(timestamp));
		return gene;
	}

	public static DeleteProtocol parse(Gene gene) {
		long sn = Long.parseLong(gene.getHeader("SN"));
		String key = gene.getHeader("Key");
		// Long.parseLong throws NumberFormatException when the SN or Timestamp header text is not
		// a decimal long, and nothing here catches it.
		long timestamp = Long.parseLong(gene.getHeader("Timestamp"));
		return new DeleteProtocol(sn, key, timestamp);
	}

}
