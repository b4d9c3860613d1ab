/*
 * Carries a list of keys, an ack flag and a timestamp as a "PUR" gene. SN, Ack and Timestamp are
 * headers, and the keys travel as a JSON array in the payload. The constructors taking a Java list
 * stamp the current time and copy the keys into a new array. The one taking a JSONArray keeps the
 * given timestamp and array, which is how parse restores a received message.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.util.Utils;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

public class PursueProtocol implements Protocol{
	public static final String NAME = "PUR";
	private long sn;
	private boolean ack;
	private long timestamp;
	private JSONArray keyList;
	
	/**
	 * It will be set ack=false. 
	 * @param keyList
	 */
	public PursueProtocol(List<String> keyList) {
		// Delegates to the list constructor below, which stamps System.currentTimeMillis() as the
		// timestamp.
		this(Utils.randomUnsignedLong(), false, keyList);
	}
	
	public PursueProtocol(long sn, boolean ack, long timestamp, JSONArray keyList) {
		this.sn = sn;
		this.ack = ack;
		this.timestamp = timestamp;
		this.keyList = keyList;
	}
	
	public PursueProtocol(long sn, boolean ack, List<String> keyList) {
		this.sn = sn;
		this.ack = ack;
		this.timestamp = System.currentTimeMillis();
		this.keyList = new JSONArray();
		// A null list gives an empty array, so toGene still writes "[]" as the payload.
		if(null != keyList) {
			for(String item : keyList) {
				this.keyList.put(item);
			}
		}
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

	public JSONArray getKeys() {
		return keyList;
	}

	@Override
	public Gene toGene() {
		Gene gene = new Gene(NAME);
		gene.setHeader("SN", Long.toString(sn));
		gene.setHeader("Ack", Boolean.toString(ack));
		gene.setHeader("Timestamp", Long.toString(timestamp));
		gene.setPayload(keyList.toString());
		return gene;
	}

	public static PursueProtocol parse(Gene gene) {
		long sn = Long.parseLong(gene.getHeader("SN"));
		boolean ack = Boolean.parseBoolean(gene.getHeader("Ack"));
		long timestamp = Long.parseLong(gene.getHeader("Timestamp"));
		JSONArray keys = null;
		String payload = gene.getPayload();
		if(null != payload) {
			try {
				keys = new JSONArray(payload);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new PursueProtocol(sn, ack, timestamp, keys);
	}
}
