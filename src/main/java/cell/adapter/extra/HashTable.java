/*
 * Turns a key string into a long hash by walking its UTF-8 bytes through a fixed 1024-entry table
 * of pseudo-random values, which the constructor builds once. Each byte picks the next table slot
 * from the running hash and seed, so a non-empty string hashes to one of the table's entries and
 * an empty string returns the starting value.
 */
package cell.adapter.extra;

import java.nio.charset.Charset;

/**
 * 分布式表使用 {@link HashTable} 计算<key>的hash码。
 * 
 */
public final class HashTable {

	private final int length = 1024;

	private long[] table;

	public HashTable() {
		table = new long[ length ];
		prepare();
	}

	/**
	 * Each entry takes two steps of the same recurrence: the low 16 bits of the first step become
	 * the upper half and the low 16 bits of the second become the lower half.
	 */
	private void prepare() {
		long seed = 1048577L;
		long temp1 = 0, temp2 = 0;
		for (int i = 0; i < length; ++i) {
			seed = (seed * 125 + 3) % 2796203;
			temp1 = ((seed & 0xFFFF) << 0x10);
			seed = (seed * 125 + 3) % 2796203;
			temp2 = (seed & 0xFFFF);
			table[ i ] = (temp1 | temp2);
		}
	}

	public int length() {
		return length;
	}

	public long hashString(String string) {
		long hash = 0x7FED7FED;
		long seed = 0xEEEEEEEE;
		byte[] bytes = string.getBytes(Charset.forName("UTF-8"));
		int offset = 0;
		for (byte b : bytes) {
			// Keep the low 32 bits unsigned so the index is never negative
			offset = (int)(((hash + seed ^ (b + 0x100)) & 0xFFFFFFFFL) % length);
			hash = table[ offset ];
			seed = b + hash + seed + (seed << 5) + 3;
		}

		return hash;
	}
}
