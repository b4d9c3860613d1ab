/*
 * Requests or reports the timestamp of a key as a "GTS" gene with SN, Key, TS and ExtKey headers.
 * Every constructor sets the extracted key to "timestamp". parse overrides that default with the
 * ExtKey header after construction, so a received message keeps the extracted key its sender
 * chose.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.util.Utils;

public class GetTimestampProtocol implements Protocol {

	public static final String NAME = "GTS";
	private long sn;
	private String key;
	private long timestamp;
	private String extractedKey;

	/**
	 * The timestamp field stays 0 here, so a fresh request is sent with a TS header of 0.
	 */
	public GetTimestampProtocol(String key) {
		this.sn = Utils.randomUnsignedLong();
		this.key = key;
		this.extractedKey = "timestamp";
	}

	public GetTimestampProtocol(long sn, String key) {
		this.sn = sn;
		this.key = key;
		this.extractedKey = "timestamp";
	}
	
	public GetTimestampProtocol(long sn, String key, long timestamp) {
		this.sn = sn;
		this.key = key;
		this.timestamp = timestamp;
		this.extractedKey = "timestamp";
	}

	public long getSN(){
		return sn;
	}
	
	public void setExtractedKey(String key) {
		extractedKey = key;
	}
	
	public String getExtractedKey() {
		return extractedKey;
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
		gene.setHeader("TS", Long.toString(timestamp));
		gene.setHeader("ExtKey", extractedKey);
		return gene;
	}

	public static GetTimestampProtocol parse(Gene gene) {
		long sn = Long.parseLong(gene.getHeader("SN"));
		String key = gene.getHeader("Key");
		long timestamp = Long.parseLong(gene.getHeader("TS"));
		String extKey = gene.getHeader("ExtKey");
		// No constructor takes the extracted key, so setExtractedKey must run afterwards and
		// replaces the "timestamp" default with the header value.
		GetTimestampProtocol gtp = new GetTimestampProtocol(sn, key, timestamp);
		gtp.setExtractedKey(extKey);
		return gtp;
	}

}
