/*
 * Describes a move from one endpoint to another, optionally with one key and its JSON value, as a
 * "MOV" gene. toGene writes SN plus the From and To endpoints as JSON-text headers, and adds Key
 * and the payload only when they are non-null. parse reverses each of those steps.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.core.net.Endpoint;
import cell.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class MoveProtocol implements Protocol{
	public static final String NAME = "MOV";
	private long sn;
	private Endpoint from;
	private Endpoint to;
	private String key;
	private JSONObject value;
	
	/**
	 * Key and value are null, so this form produces a gene with no Key header and no payload.
	 */
	public MoveProtocol(Endpoint from, Endpoint to) {
		this(Utils.randomUnsignedLong(), from, to, null, null);
	}
	
	public MoveProtocol(Endpoint from, Endpoint to, String key, JSONObject value) {
		this(Utils.randomUnsignedLong(), from, to, key, value);
	}
	
	public MoveProtocol(long sn, Endpoint from, Endpoint to, String key, JSONObject value) {
		this.sn = sn;
		this.from = from;
		this.to = to;
		this.key = key;
		this.value = value;
	}

	public long getSN(){
		return sn;
	}

	public Endpoint getFrom() {
		return from;
	}
	
	public Endpoint getTo() {
		return to;
	}

	public String getKey() {
		return key;
	}
	
	public JSONObject getValue() {
		return value;
	}

	@Override
	public Gene toGene() {
		Gene gene = new Gene(NAME);
		gene.setHeader("SN", Long.toString(sn));
		// from and to must be non-null here, because toJSON is called on them directly.
		gene.setHeader("From", from.toJSON().toString());
		gene.setHeader("To", to.toJSON().toString());
		if(null != key) {
			gene.setHeader("Key", key);
		}
		if(null != value) {
			gene.setPayload(value.toString());
		}
		return gene;
	}

	public static MoveProtocol parse(Gene gene) {
		long sn = Long.parseLong(gene.getHeader("SN"));
		Endpoint from = null;
		Endpoint to = null;
		String key = null;
		JSONObject value = null;
		try {
			JSONObject json = new JSONObject(gene.getHeader("From"));
			from = new Endpoint(json);
			json = new JSONObject(gene.getHeader("To"));
			to = new Endpoint(json);
			key = gene.getHeader("Key");
			String valueStr = gene.getPayload();
			if(null != valueStr) {
				value = new JSONObject(valueStr);
			}
		} catch (JSONException e) {
			// Fields after the first JSON failure keep their null defaults. For example, a bad
			// From header leaves from, to, key and value all null, while SN was already read
			// before the try.
			e.printStackTrace();
		}
		return new MoveProtocol(sn, from, to, key, value);
	}

}
