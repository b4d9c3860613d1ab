/*
 * Receives Pipeline's parsed protocol events and endpoint connect or disconnect notices.
 */
package cell.adapter.extra.memory;

import cell.core.net.Endpoint;

public interface PipelineObserver {

	public void onEvent(Pipeline pipeline, Pipeline.PipelineEvent event);
	
	public void onEndpointConnected(Endpoint endpoint);

	public void onEndpointDisconnected(Endpoint endpoint);
}
