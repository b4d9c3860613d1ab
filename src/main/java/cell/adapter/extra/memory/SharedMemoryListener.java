package cell.adapter.extra.memory;

import cell.adapter.extra.protocol.CustomProtocol;
import org.json.JSONObject;

/**
 * Shared memory listener
 * 
 */
public interface SharedMemoryListener
{
	
	/**
	 * When shared memory ready
	 * @param sharedMemory
	 */
	public void onReady(SharedMemory sharedMemory);
	
	/**
	 * When free data item received
	 * @param sharedMemory
	 * @param key
	 * @param data
	 * @param size
	 */
	public void onMemoryFree(SharedMemory sharedMemory, String key, JSONObject data, int size);
	
	/**
	 * Triggered when receive a custom protocol from other shared memory node
	 * @param sharedMemory
	 * @param customProtocol
	 */
	public void onCustomProtocolReceived(SharedMemory sharedMemory, CustomProtocol customProtocol);

}
