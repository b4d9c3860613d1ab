/*
 * Holds one entry of a time series: a serial number, a timestamp and a JSON object of data. toJSON
 * writes these under the short keys "sn", "ts" and "d", and the JSON constructor reads the same
 * keys back.
 */
package cell.adapter.extra.timeseries;

import cell.adapter.JSONable;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesItem implements JSONable {
    public long timestamp;
    public long sn;
    public JSONObject data;

    public SeriesItem(long sn, long timestamp, JSONObject data) {
        this.sn = sn;
        this.timestamp = timestamp;
        this.data = data;
    }

    public SeriesItem(JSONObject json) {
        // Fields are read in order, so a missing key leaves it and every later field at their
        // defaults, 0 or null; for example, a missing "ts" keeps sn but leaves timestamp 0 and
        // data null.
        try {
            sn = json.getLong("sn");
            timestamp = json.getLong("ts");
            data = json.getJSONObject("d");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("sn", sn);
            json.put("ts", timestamp);
            json.put("d", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
