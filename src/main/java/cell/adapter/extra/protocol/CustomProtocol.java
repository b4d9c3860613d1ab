/*
 * Wraps an arbitrary JSON object as a "CUS" gene tied to a serial number. toGene writes the number
 * as the SN header and the object's text as the payload, and parse rebuilds both parts from those
 * same two places.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomProtocol implements Protocol{
	public static final String NAME = "CUS";// Custom protocol
	private long sn;
	private JSONObject data;
	
	public CustomProtocol() {
		this.sn = Utils.randomUnsignedLong();
		this.data = new JSONObject();
	}
	
	public CustomProtocol(long sn) {
		this.sn = sn;
		this.data = new JSONObject();
	}

	public long getSN(){
		return sn;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}
	
	@Override
	public Gene toGene() {
		Gene gene = new Gene(NAME);
		gene.setHeader("SN", Long.toString(sn));
		gene.setPayload(data.toString());
		return gene;
	}

	public static CustomProtocol parse(Gene gene) {
		long sn = Long.parseLong(gene.getHeader("SN"));
		String dataStr = gene.getPayload();
		CustomProtocol proto = new CustomProtocol(sn);
		try {
			proto.setData(new JSONObject(dataStr));
		} catch (JSONException e) {
			// If the payload is not valid JSON, the stack trace is printed and the protocol keeps
			// the empty object its constructor created.
			e.printStackTrace();
		}
		return proto;
	}
}
