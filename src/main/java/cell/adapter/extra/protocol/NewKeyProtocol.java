/*
 * Announces a key together with an endpoint and a timestamp, as a "NEW" gene. SN and Key are
 * headers, and the payload is a JSON object with host, port and timestamp fields. parse reads the
 * same three fields back and rebuilds the Endpoint from host and port.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.core.net.Endpoint;
import cell.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class NewKeyProtocol implements Protocol{
	public static final String NAME = "NEW";
	private long sn;
	private String key;
	private Endpoint endpoint;
	private long timestamp;
	
	public NewKeyProtocol(String key, Endpoint endpoint, long timestamp) {
		this(Utils.randomUnsignedLong(), key, endpoint, timestamp);
	}
	
	public NewKeyProtocol(long sn, String key, Endpoint endpoint, long timestamp) {
		this.sn = sn;
		this.key = key;
		this.endpoint = endpoint;
		this.timestamp = timestamp;
	}

	public long getSN(){
		return sn;
	}

	public String getKey() {
		return key;
	}
	
	public Endpoint getEndpoint() {
		return endpoint;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public Gene toGene() {
		Gene gene = new Gene(NAME);
		gene.setHeader("SN", String.valueOf(sn));
		gene.setHeader("Key", key);
		// The endpoint is flattened into host and port here instead of using a JSON form of its
		// own, so parse must read exactly these field names.
		JSONObject data = new JSONObject();
		try {
			data.put("host", endpoint.getHost());
			data.put("port", endpoint.getPort());
			data.put("timestamp", timestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		gene.setPayload(data.toString());
		return gene;
	}

	public static NewKeyProtocol parse(Gene gene) {
		long sn = Long.parseLong(gene.getHeader("SN"));
		String key = gene.getHeader("Key");
		Endpoint endpoint = null;
		long timestamp = 0;
		try {
			JSONObject data = new JSONObject(gene.getPayload());
			String host = data.getString("host");
			int port = data.getInt("port");
			endpoint = new Endpoint(host, port);
			timestamp = data.getLong("timestamp");
		} catch (JSONException e) {
			// Values read before a failure are kept. A failure at host or port leaves endpoint
			// null and timestamp 0, while a failure at timestamp keeps the endpoint already built.
			e.printStackTrace();
		}
		return new NewKeyProtocol(sn, key, endpoint, timestamp);
	}
}
