/*
 * Holds one stored JSON value with its timestamp and an estimated byte size, and converts it to
 * and from a JSON object with "value" and "timestamp" fields.
 */
package cell.adapter.extra.memory;

import cell.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内存中的对象结构 <br>
 *
 */
public class MemoryObject {

	// 对象的值
	protected JSONObject value;

	// 时间戳
	protected long timestamp;
	
	// 对象所占字节（校正）
	protected int length;

	protected MemoryObject(JSONObject value, long timestamp) {
		this.value = value;
		this.timestamp = timestamp;
		
		// The size is 44 plus the byte length of the value's string form, so a null value counts
		// as 44 and a value whose string is 10 bytes counts as 54.
		this.length = 44 + (null != value ? Utils.string2Bytes(value.toString()).length : 0);
	}

	/**
	 * 返回有效的Value
	 * 
	 * @return
	 */
	protected JSONObject getValidValue() {
		// 跳过VoteValue
		if (null != value && value.has("__JSONMagic__")) {
			// Values carrying the "__JSONMagic__" field are hidden from callers and read as null.
			return null;
		}
		return value;
	}

	/**
	 * MemoryObject转JSON
	 * 
	 * @param mo
	 * @return
	 */
	protected static JSONObject convMOToJSON(MemoryObject mo) {
		JSONObject moJSON = new JSONObject();
		try {
			moJSON.put("value", mo.value);
			moJSON.put("timestamp", mo.timestamp);
		} catch (JSONException e) {
			// On failure the exception is printed and the JSON built so far is returned.
			e.printStackTrace();
		}
		return moJSON;
	}

	/**
	 * JSON转MemoryObject
	 * 
	 * @param json
	 * @return
	 */
	protected static MemoryObject convJSONToMO(JSONObject json) {
		JSONObject value = null;
		long timestamp = 0;

		try {
			// If "value" is missing, value stays null and timestamp stays 0. If only "timestamp"
			// is missing, the value is kept with timestamp 0.
			value = json.getJSONObject("value");
			timestamp = json.getLong("timestamp");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new MemoryObject(value, timestamp);
	}
}
