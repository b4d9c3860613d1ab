/*
 * Estimates how many bytes a series store's JSON takes by building sample objects filled with
 * random strings and measuring their UTF-8 length. One method sizes the index with its segment
 * entries, the other sizes the data records of a segment, and main prints both for sample numbers.
 */
package cell.adapter.tool;

import cell.util.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

public class SeriesMemoryTool {

	/**
	 * The result is the index object's length plus segmentNum segment entries, each with one extra
	 * separator byte. The segment tag is maxKeySize + 1 + the digit count of segmentNum. With 48
	 * and 10000 that is 48 + 1 + 5 = 54 characters.
	 */
	public static int evaluateIndexJSONLength(int maxKeySize, int segmentNum, int segmentSize) {
		String strSegmentNum = Integer.toString(segmentNum) ;
		long time = System.currentTimeMillis() ;
		
		JSONObject segmentJson = new JSONObject() ;
		
		try {
			segmentJson.put("tag", Utils.randomString(maxKeySize + 1 + strSegmentNum.length())) ;
			segmentJson.put("index", segmentNum) ;
			segmentJson.put("cap", segmentSize) ;
			// Real current-time millis give bt and et a realistic digit count.
			segmentJson.put("bt", time) ;
			segmentJson.put("et", time) ;
			segmentJson.put("size", segmentSize) ;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject indexJson = new JSONObject() ;
		
		try {
			indexJson.put("tag", Utils.randomString(maxKeySize)) ;
			indexJson.put("cap", segmentSize) ;
			indexJson.put("segments", new JSONArray()) ;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		byte[] indexBuf = indexJson.toString().getBytes(Charset.forName("UTF-8")) ;
		byte[] segmentBuf = segmentJson.toString().getBytes(Charset.forName("UTF-8")) ;
		segmentJson = null ;
		indexJson = null ;
		
		return indexBuf.length + (segmentBuf.length + 1) * segmentNum ;
	}
	
	public static int evaluateDataJSONLength(int dataLength, int segmentCap) {
		JSONObject data = new JSONObject() ;
		try {
			data.put("message", Utils.randomString(dataLength)) ;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject dataJson = new JSONObject() ;
		try {
			dataJson.put("ts", System.currentTimeMillis()) ;
			dataJson.put("d", data) ;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		byte[] dataBuf = dataJson.toString().getBytes(Charset.forName("UTF-8")) ;
		
		// Each record adds one separator byte, segmentCap records make up a segment, and a fixed
		// 11 bytes is added on top.
		return (dataBuf.length + 1) * segmentCap + 11 ;
	}
	
	public static void main(String[] args) {
		// Prints estimates for 48-character keys, 10000 segments of capacity 100, and
		// 128-character messages in segments of 100 records.
		int length = evaluateIndexJSONLength(48, 10000, 100) ;
		System.out.println("Index: " + Utils.formatSize(length)) ;
		
		length = evaluateDataJSONLength(128, 100) ;
		System.out.println("Data: " + Utils.formatSize(length)) ;
	}

}
