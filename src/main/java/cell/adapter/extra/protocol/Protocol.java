/*
 * Common contract for every message type here: a serial number and a conversion into a Gene.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;

public interface Protocol{
	public long getSN();
	public Gene toGene();
}
