/*
 * Unchecked exception whose message names a missing key, e.g. "Can NOT find 'k1'".
 */
package cell.adapter.extra.exception;

public class KeyException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public KeyException(String key) {
		super("Can NOT find '" + key + "'");
	}

}
