/*
 * Sends a node's performance JSON as a "PERF" gene with an SN header and the object's text as the
 * payload. The caller always supplies the serial number, since neither constructor draws a random
 * one.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries the performance indexes of a node, kept in a JSONObject so that
 * any kind of performance parameter can be included.
 */
public class PerformanceProtocol implements Protocol {

	public static final String NAME = "PERF";

	private long sn;

	private JSONObject performance;

	public PerformanceProtocol(long sn) {
		this.sn = sn;
		this.performance = new JSONObject();
	}

	public PerformanceProtocol(long sn, JSONObject performance) {
		this.sn = sn;
		this.performance = performance;
	}

	@Override
	public long getSN() {
		return sn;
	}

	public JSONObject getPerformance() {
		return performance;
	}

	@Override
	public Gene toGene() {
		Gene gene = new Gene(NAME);
		gene.setHeader("SN", Long.toString(sn));
		gene.setPayload(performance.toString());
		return gene;
	}

	public static PerformanceProtocol parse(Gene gene) {
		long sn = Long.parseLong(gene.getHeader("SN"));
		String payload = gene.getPayload();
		JSONObject perf = null;
		try {
			perf = new JSONObject(payload);
		} catch (JSONException e) {
			// An unparseable payload leaves performance null, not the empty object that the
			// one-argument constructor would give.
			e.printStackTrace();
		}
		return new PerformanceProtocol(sn, perf);
	}

}
