package cell.adapter;

/**
 * The adapter supplies the chance for connecting foreign network as part of Nucleus cluster.
 */
public interface Adapter {

	public boolean setup();
	
	public void teardown();
	
	/**
	 * Listeners added here are removed only through removeListener.
	 */
	public void addListener(AdapterListener listener);
	
	public void removeListener(AdapterListener listener);
	
}
