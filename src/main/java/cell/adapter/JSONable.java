package cell.adapter;

import org.json.JSONObject;

/**
 * Objects that can describe themselves as a JSON object.
 */
public interface JSONable {

	/**
	 * Builds a JSON object that describes this object.
	 */
	public JSONObject toJSON();

}
