/* Stand-in for the framework's cell.util.ByteUtils: a small working replacement, written from this project's calls. */
package cell.util;

public final class ByteUtils {

	private ByteUtils() {
	}

	/**
	 * The int as 4 bytes, big-endian (most significant byte first).
	 */
	public static byte[] toBytes(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value >>> 24);
		bytes[1] = (byte) (value >>> 16);
		bytes[2] = (byte) (value >>> 8);
		bytes[3] = (byte) value;
		return bytes;
	}

	/**
	 * Reads the first 4 bytes as a big-endian int, the reverse of {@link #toBytes(int)}.
	 */
	public static int toInt(byte[] bytes) {
		return ((bytes[0] & 0xFF) << 24)
				| ((bytes[1] & 0xFF) << 16)
				| ((bytes[2] & 0xFF) << 8)
				| (bytes[3] & 0xFF);
	}
}
