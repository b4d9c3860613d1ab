/*
 * Carries a lock action on a key as a "LOCK" gene. The class defines Response, Apply and Release
 * constants for the action, though the constructors accept any string. Action, SN and Key travel
 * as headers and the optional JSON data as the payload, which parse attaches after construction
 * through setData.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class LockProtocol implements Protocol{
	public static final String NAME = "LOCK";
	public static final String ACTION_RESPONSE = "Response";
	public static final String ACTION_APPLY = "Apply";
	public static final String ACTION_RELEASE = "Release";
	private long sn;
	private String key;
	private String action;
	private JSONObject data;
	
	/**
	 * data starts null and is set only through setData, so a lock message has no payload unless
	 * the caller adds one.
	 */
	public LockProtocol(String action, String key) {
		this.action = action;
		this.sn = Utils.randomUnsignedLong();
		this.key = key;
	}
	
	public LockProtocol(String action, long sn, String key) {
		this.action = action;
		this.sn = sn;
		this.key = key;
	}

	public long getSN(){
		return sn;
	}
	
	public String getAction() {
		return action;
	}

	public String getKey() {
		return key;
	}
	
	public void setData(JSONObject data) {
		this.data = data;
	}
	
	public JSONObject getData() {
		return data;
	}

	@Override
	public Gene toGene() {
		Gene gene = new Gene(NAME);
		gene.setHeader("Action", action);
		gene.setHeader("SN", String.valueOf(sn));
		gene.setHeader("Key", key);
		if(null != data) {
			gene.setPayload(data.toString());
		}
		return gene;
	}

	public static LockProtocol parse(Gene gene) {
		String action = gene.getHeader("Action");
		long sn = Long.parseLong(gene.getHeader("SN"));
		String key = gene.getHeader("Key");
		LockProtocol result = new LockProtocol(action, sn, key);
		String data = gene.getPayload();
		if(null != data) {
			try {
				result.setData(new JSONObject(data));
			} catch (JSONException e) {
				// Invalid JSON in the payload is printed, and the data stays null.
				e.printStackTrace();
			}
		}
		return result;
	}
}
