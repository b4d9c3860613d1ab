/*
 * Gene subclass registered under the fixed name CTracker.
 */
package cell.adapter.gene;

public class Tracker extends Gene
{
    public static final String GeneName = "CTracker" ;
    
    public Tracker()
    {
        super(GeneName) ;
    }
}
