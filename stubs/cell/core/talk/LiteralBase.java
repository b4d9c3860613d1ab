/* Stand-in for the framework's cell.core.talk.LiteralBase: a small working replacement, written from this project's calls. */
package cell.core.talk;

/**
 * The literal type of a {@link Stuff}, with a one-byte code for serialization.
 */
public enum LiteralBase {

	STRING((byte) 1),

	INT((byte) 2),

	LONG((byte) 3),

	FLOAT((byte) 4),

	DOUBLE((byte) 5),

	BOOL((byte) 6),

	JSON((byte) 7);

	private final byte code;

	LiteralBase(byte code) {
		this.code = code;
	}

	public byte getCode() {
		return this.code;
	}

	/**
	 * The literal base with the given code, or null when no literal base has that code.
	 */
	public static LiteralBase parseLiteralBase(byte code) {
		for (LiteralBase lb : values()) {
			if (lb.code == code) {
				return lb;
			}
		}
		return null;
	}
}
