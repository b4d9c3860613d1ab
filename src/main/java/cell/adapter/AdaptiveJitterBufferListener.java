/*
 * Callback that receives the endpoint and gene of each ordered entity from the adaptive jitter
 * buffer.
 */
package cell.adapter;

import cell.adapter.gene.Gene;
import cell.core.net.Endpoint;

public interface AdaptiveJitterBufferListener {
	
	void onOrdered(Endpoint endpoint, Gene gene);
	
}
