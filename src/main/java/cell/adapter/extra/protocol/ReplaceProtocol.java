/*
 * Announces that one endpoint replaces another, as a "REP" gene. It has an SN header and a payload
 * of the form {"old":{host,port},"new":{host,port}}. toGene builds the two nested objects from
 * each endpoint's host and port, and parse reads them back into new Endpoint instances.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.core.net.Endpoint;
import cell.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplaceProtocol implements Protocol{
	public static final String NAME = "REP";
	private long sn;
	private Endpoint oldEndpoint;
	private Endpoint newEndpoint;
	
	public ReplaceProtocol(Endpoint oldEndpoint, Endpoint newEndpoint) {
		this(Utils.randomUnsignedLong(), oldEndpoint, newEndpoint);
	}
	
	public long getSN() {
		return sn;
	}
	
	public ReplaceProtocol(long sn, Endpoint oldEndpoint, Endpoint newEndpoint) {
		this.sn = sn;
		this.oldEndpoint = oldEndpoint;
		this.newEndpoint = newEndpoint;
	}
	
	public Endpoint getOldEndpoint() {
		return oldEndpoint;
	}
	
	public Endpoint getNewEndpoint() {
		return newEndpoint;
	}
	
	@Override
	public Gene toGene() {
		Gene gene = new Gene(NAME);
		gene.setHeader("SN", String.valueOf(sn));
		JSONObject old = new JSONObject();
		JSONObject now = new JSONObject();
		// This nested layout is the wire format parse expects, so renaming old, new, host or port
		// on one side breaks the other.
		JSONObject data = new JSONObject();
		try {
			old.put("host", oldEndpoint.getHost());
			old.put("port", oldEndpoint.getPort());
			now.put("host", newEndpoint.getHost());
			now.put("port", newEndpoint.getPort());
			data.put("old", old);
			data.put("new", now);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		gene.setPayload(data.toString());
		return gene;
	}

	public static ReplaceProtocol parse(Gene gene) {
		long sn = Long.parseLong(gene.getHeader("SN"));
		Endpoint old = null;
		Endpoint now = null;
		try {
			JSONObject data = new JSONObject(gene.getPayload());
			JSONObject oldJson = data.getJSONObject("old");
			JSONObject nowJson = data.getJSONObject("new");
			old = new Endpoint(oldJson.getString("host"), oldJson.getInt("port"));
			now = new Endpoint(nowJson.getString("host"), nowJson.getInt("port"));
		} catch (JSONException e) {
			// A missing or malformed payload leaves both endpoints null. If the nested new object
			// exists but its host or port is bad, old is already built and kept.
			e.printStackTrace();
		}
		return new ReplaceProtocol(sn, old, now);
	}

}
