/*
 * Callback interface that receives one PedestalTable.Entity per call to accept.
 */
package cell.adapter.extra;

public interface EntityConsumer {

	public void accept(PedestalTable.Entity entity);
}
