/*
 * Hands entities from the inherited jitter buffer to one listener on a dedicated thread that the
 * constructor starts, reporting each entity's endpoint and gene.
 */
package cell.adapter;

import java.util.ArrayList;

public class AdaptiveJitterBuffer extends JitterBuffer {
	
	private AdaptiveJitterBufferListener listener;
	
	private ListenerThread listenerThread;
	
	public AdaptiveJitterBuffer(AdaptiveJitterBufferListener listener) {
		this.listener = listener;
		// The listener is assigned before this start because the thread reads it as soon as it
		// runs.
		listenerThread = new ListenerThread();
		listenerThread.start();
	}
	
	@Override
	public void close() {
		super.close();
	}
	
	@Override
	protected void fireJitter(Entity entity, int delta, long timestamp) {
		
	}
	
	protected class ListenerThread extends Thread {
		
		private ArrayList<Entity> list = new ArrayList<Entity>();
		
		protected ListenerThread() {
			super("AdaptiveJitterBufferListenerThread");
		}
		
		@Override
		public void run() {
			while(running) {
				// A positive return from accept means entities are waiting in list; each goes to
				// the listener, then list is emptied for reuse.
				if(accept(list) > 0) {
					for(Entity e : list) {
						listener.onOrdered(e.getEndpoint(), e.getGene());
					}
					list.clear();
				}
			}
		}
		
	}
	
}
