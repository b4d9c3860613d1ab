/*
 * Asks for one key as a "GET" gene holding only SN and Key headers. The one-argument constructor
 * is for new requests with a random serial number, and the two-argument one lets parse keep the
 * sender's number.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.util.Utils;

public class GetProtocol implements Protocol{

	public static final String NAME = "GET";
	private long sn;
	private String key;

	public GetProtocol(String key) {
		this.sn = Utils.randomUnsignedLong();
		this.key = key;
	}

	public GetProtocol(long sn, String key) {
		this.sn = sn;
		this.key = key;
	}

	public long getSN(){
		return sn;
	}

	public String getKey() {
		return key;
	}

	@Override
	public Gene toGene() {
		Gene gene = new Gene(NAME);
		gene.setHeader("SN", Long.toString(sn));
		gene.setHeader("Key", key);
		return gene;
	}

	public static GetProtocol parse(Gene gene) {
		long sn = Long.parseLong(gene.getHeader("SN"));
		String key = gene.getHeader("Key");
		return new GetProtocol(sn, key);
	}

}
