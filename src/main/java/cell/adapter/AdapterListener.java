package cell.adapter;

import cell.core.net.Endpoint;

/**
 * Instances are registered with Adapter.addListener and dropped with removeListener.
 */
public interface AdapterListener {
	
	/**
	 * This is called when an endpoint in the adapter is congested.
	 */
	void onCongested(NucleusAdapter adaptor, Endpoint endpoint, int receivedPackets);
	
}
