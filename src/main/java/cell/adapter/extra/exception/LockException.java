/*
 * Unchecked exception folding the key and failure reason into one message.
 */
package cell.adapter.extra.exception;

public class LockException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public LockException(String key, String message) {
		super("Key '" + key + "' lock failed: " + message);
	}
}
