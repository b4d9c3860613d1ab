/* Stand-in for the framework's cell.util.collection.FlexibleByteBuffer: a small working replacement, written from this project's calls. */
package cell.util.collection;

/**
 * A byte buffer that grows when a put goes past its capacity. Bytes are written at the
 * position; flip sets the limit to the position and the position back to 0, so array() and
 * limit() then give the written bytes.
 */
public class FlexibleByteBuffer {

	private byte[] buf;

	private int position;

	private int limit;

	public FlexibleByteBuffer(int capacity) {
		this.buf = new byte[capacity];
		this.position = 0;
		this.limit = capacity;
	}

	public void put(byte[] src, int offset, int length) {
		int needed = this.position + length;
		if (needed > this.buf.length) {
			int newCapacity = Math.max(needed, this.buf.length * 2);
			byte[] grown = new byte[newCapacity];
			System.arraycopy(this.buf, 0, grown, 0, this.position);
			this.buf = grown;
		}
		System.arraycopy(src, offset, this.buf, this.position, length);
		this.position = needed;
		// Writing: the limit is the capacity, as in java.nio, until flip.
		this.limit = this.buf.length;
	}

	public void flip() {
		this.limit = this.position;
		this.position = 0;
	}

	/**
	 * The backing array; it may be longer than limit().
	 */
	public byte[] array() {
		return this.buf;
	}

	public int limit() {
		return this.limit;
	}
}
