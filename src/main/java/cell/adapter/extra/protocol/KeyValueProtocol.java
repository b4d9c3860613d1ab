/*
 * Carries a key, a JSON value and a timestamp as a "KV" gene. SN, Key and TS go in headers, and
 * the value, when present, is the payload. A null value is sent with no payload, and parse turns a
 * missing payload back into null, so both directions agree on "no value".
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueProtocol implements Protocol{

	public static final String NAME = "KV";
	private long sn;
	private String key;
	private JSONObject value;
	private long timestamp;

	public KeyValueProtocol(String key, JSONObject value, long timestamp) {
		this(Utils.randomUnsignedLong(), key, value, timestamp);
	}
	
	public KeyValueProtocol(long sn, String key, JSONObject value, long timestamp) {
		this.sn = sn;
		this.key = key;
		this.value = value;
		this.timestamp = timestamp;
	}

	public long getSN(){
		return sn;
	}

	public String getKey() {
		return key;
	}

	public JSONObject getValue() {
		return value;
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
		if(null != value) {
			gene.setPayload(value.toString());
		}
		return gene;
	}

	public static KeyValueProtocol parse(Gene gene) {
		long sn = Long.parseLong(gene.getHeader("SN"));
		String key = gene.getHeader("Key");
		long timestamp = Long.parseLong(gene.getHeader("TS"));
		String valueStr = gene.getPayload();
		JSONObject value = null;
		if(null != valueStr) {
			try {
				value = new JSONObject(valueStr);
			} catch (JSONException e) {
				// A payload that is not a JSON object prints its stack trace and leaves value
				// null, which is the same result as having no payload.
				e.printStackTrace();
			}
		}
		return new KeyValueProtocol(sn, key, value, timestamp);
	}

}
