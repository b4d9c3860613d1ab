/*
 * Carries a timestamp plus two flags, ack and online sync, as an "ESC" gene of four text headers.
 * The short constructors draw a random serial number and leave ack false, while parse uses the
 * full constructor to restore every field.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.util.Utils;

public class EscapeProtocol implements Protocol{
	public static final String NAME = "ESC";
	private long sn;
	private long timestamp;
	private boolean onlineSync;
	private boolean ack;
	
	/**
	 * It will be set ack=false and onlineSync=false
	 * @param timestamp
	 */
	public EscapeProtocol(long timestamp) {
		this(Utils.randomUnsignedLong(), timestamp, false, false);
	}
	
	/**
	 * It will be set ack=false.
	 * @param timestamp
	 * @param onlineSync
	 */
	public EscapeProtocol(long timestamp, boolean onlineSync) {
		this(Utils.randomUnsignedLong(), timestamp, false, onlineSync);
	}
	
	/**
	 * ack comes before onlineSync here, and both are booleans, so swapped arguments compile
	 * without error and swap the flags.
	 */
	public EscapeProtocol(long sn, long timestamp, boolean ack, boolean onlineSync) {
		this.sn = sn;
		this.timestamp = timestamp;
		this.ack = ack;
		this.onlineSync = onlineSync;
	}

	public long getSN(){
		return sn;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isAck() {
		return ack;
	}
	
	public boolean isOnlineSync() {
		return onlineSync;
	}

	@Override
	public Gene toGene() {
		Gene gene = new Gene(NAME);
		gene.setHeader("SN", Long.toString(sn));
		gene.setHeader("Timestamp", Long.toString(timestamp));
		gene.setHeader("Ack", Boolean.toString(ack));
		gene.setHeader("Sync", Boolean.toString(onlineSync));
		return gene;
	}

	public static EscapeProtocol parse(Gene gene) {
		long sn = Long.parseLong(gene.getHeader("SN"));
		long timestamp = Long.parseLong(gene.getHeader("Timestamp"));
		// Boolean.parseBoolean yields true only for the text "true", ignoring case, so a missing
		// or malformed Ack or Sync header reads as false.
		boolean ack = Boolean.parseBoolean(gene.getHeader("Ack"));
		boolean onlineSync = Boolean.parseBoolean(gene.getHeader("Sync"));
		return new EscapeProtocol(sn, timestamp, ack, onlineSync);
	}
}
