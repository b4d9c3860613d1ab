/* Stand-in for the framework's cell.util.log.Logger: a small working replacement, written from this project's calls. */
package cell.util.log;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Static logging to the console. DEBUG and INFO go to stdout, WARNING and ERROR to stderr, as
 * "[I] 2024-01-31 12:00:00.000 [Tag] message". Messages below the level set in
 * {@link LogManager} are dropped.
 */
public final class Logger {

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private Logger() {
	}

	public static boolean isDebugLevel() {
		return LogManager.getInstance().getLevel() == LogLevel.DEBUG;
	}

	public static void d(Class<?> clazz, String message) {
		log(LogLevel.DEBUG, tagOf(clazz), message, null);
	}

	public static void d(String tag, String message) {
		log(LogLevel.DEBUG, tag, message, null);
	}

	public static void i(Class<?> clazz, String message) {
		log(LogLevel.INFO, tagOf(clazz), message, null);
	}

	public static void w(Class<?> clazz, String message) {
		log(LogLevel.WARNING, tagOf(clazz), message, null);
	}

	public static void w(Class<?> clazz, String message, Throwable throwable) {
		log(LogLevel.WARNING, tagOf(clazz), message, throwable);
	}

	public static void w(String tag, String message, Throwable throwable) {
		log(LogLevel.WARNING, tag, message, throwable);
	}

	public static void e(Class<?> clazz, String message) {
		log(LogLevel.ERROR, tagOf(clazz), message, null);
	}

	public static void e(String tag, String message) {
		log(LogLevel.ERROR, tag, message, null);
	}

	public static void e(Class<?> clazz, String message, Throwable throwable) {
		log(LogLevel.ERROR, tagOf(clazz), message, throwable);
	}

	/**
	 * Simple class name, or the full name for anonymous classes, whose simple name is empty.
	 */
	private static String tagOf(Class<?> clazz) {
		String name = clazz.getSimpleName();
		return name.isEmpty() ? clazz.getName() : name;
	}

	private static void log(LogLevel level, String tag, String message, Throwable throwable) {
		if (!LogManager.getInstance().isLoggable(level)) {
			return;
		}

		StringBuilder line = new StringBuilder();
		line.append('[').append(level.getTag()).append("] ");
		line.append(LocalDateTime.now().format(TIME_FORMAT));
		line.append(" [").append(tag).append("] ");
		line.append(message);

		PrintStream out = (level == LogLevel.DEBUG || level == LogLevel.INFO) ? System.out : System.err;
		// One lock per stream keeps a message and its stack trace together.
		synchronized (out) {
			out.println(line.toString());
			if (null != throwable) {
				throwable.printStackTrace(out);
			}
		}
	}
}
