/*
 * Callbacks the damper invokes once a list or segment update is stored.
 */
package cell.adapter.extra.timeseries;

public interface TimeSeriesDamperListener
{
    public void onUpdated(String key, SeriesList seriesList) ;
    public void onUpdated(String key, SeriesList seriesList, SeriesSegment segment) ;
}
