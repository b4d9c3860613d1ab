/*
 * Carries a key and a timestamp as a "FREE" gene with SN, Key and Timestamp headers. It has the
 * same shape as the delete message and differs only in the gene name.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.util.Utils;

public class FreeProtocol implements Protocol{
	public static final String NAME = "FREE";
	private long sn;
	private String key;
	private long timestamp;
	
	public FreeProtocol(String key, long timestamp) {
		// The serial number is drawn at random, so two messages built for the same key and
		// timestamp still normally get different SN values.
		this(Utils.randomUnsignedLong(), key, timestamp);
	}
	
	public FreeProtocol(long sn, String key, long timestamp) {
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
		gene.setHeader("SN", Long.toString(sn));
		gene.setHeader("Key", key);
		gene.setHeader("Timestamp", Long.toString(timestamp));
		return gene;
	}

	public static FreeProtocol parse(Gene gene) {
		long sn = Long.parseLong(gene.getHeader("SN"));
		String key = gene.getHeader("Key");
		long timestamp = Long.parseLong(gene.getHeader("Timestamp"));
		return new FreeProtocol(sn, key, timestamp);
	}
}
