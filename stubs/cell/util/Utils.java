/* Stand-in for the framework's cell.util.Utils: a small working replacement, written from this project's calls. */
package cell.util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

public final class Utils {

	/**
	 * Date format for console banners. SimpleDateFormat is not thread-safe; callers use it from
	 * start-up code only.
	 */
	public static final SimpleDateFormat gsDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final char[] ALPHABET =
			"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

	// Low 22 bits of a serial number: a per-process random start plus a running counter.
	private static final AtomicLong serialCounter = new AtomicLong(ThreadLocalRandom.current().nextLong());

	private Utils() {
	}

	/**
	 * 32-bit FNV-1a over the UTF-8 bytes of the string. The result depends only on the string,
	 * so it is the same in every process and JVM run. Callers take the unsigned value with
	 * {@code & 0xFFFFFFFFL}.
	 */
	public static int hashString(String string) {
		int hash = 0x811C9DC5;
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		for (byte b : bytes) {
			hash ^= (b & 0xFF);
			hash *= 0x01000193;
		}
		return hash;
	}

	/**
	 * A random long in 0..Long.MAX_VALUE.
	 */
	public static long randomUnsignedLong() {
		return ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
	}

	public static long randomLong() {
		return ThreadLocalRandom.current().nextLong();
	}

	/**
	 * A random int between min and max, both inclusive. Throws IllegalArgumentException when
	 * max is less than min.
	 */
	public static int randomInt(int min, int max) {
		if (max < min) {
			throw new IllegalArgumentException("randomInt: max " + max + " < min " + min);
		}
		return (int) ThreadLocalRandom.current().nextLong(min, (long) max + 1L);
	}

	/**
	 * A positive serial number: the current time in milliseconds in the high bits and a counter
	 * (started at a random value per process) in the low 22 bits. Numbers from one process do
	 * not repeat unless more than 4 million are taken in one millisecond, and numbers from
	 * different processes are unlikely to meet.
	 */
	public static long generateSerialNumber() {
		long time = System.currentTimeMillis() & 0x1FFFFFFFFFFL;
		long counter = serialCounter.getAndIncrement() & 0x3FFFFFL;
		return (time << 22) | counter;
	}

	public static byte[] string2Bytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Human readable size in 1024 steps, e.g. 512 gives "512 B" and 1572864 gives "1.50 MB".
	 */
	public static String formatSize(long size) {
		if (size < 1024 && size > -1024) {
			return size + " B";
		}
		double value = size;
		int unit = 0;
		while ((value >= 1024.0 || value <= -1024.0) && unit < SIZE_UNITS.length - 1) {
			value /= 1024.0;
			++unit;
		}
		return String.format(Locale.ROOT, "%.2f %s", value, SIZE_UNITS[unit]);
	}

	/**
	 * A random string of letters and digits with the given length.
	 */
	public static String randomString(int length) {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		char[] chars = new char[length];
		for (int i = 0; i < length; ++i) {
			chars[i] = ALPHABET[random.nextInt(ALPHABET.length)];
		}
		return new String(chars);
	}
}
