/* Stand-in for the framework's cell.util.log.LogManager: a small working replacement, written from this project's calls. */
package cell.util.log;

/**
 * Holds the process-wide log level used by {@link Logger}. The default level is INFO.
 */
public final class LogManager {

	private static final LogManager instance = new LogManager();

	private volatile LogLevel level = LogLevel.INFO;

	private LogManager() {
	}

	public static LogManager getInstance() {
		return instance;
	}

	public void setLevel(LogLevel level) {
		this.level = level;
	}

	LogLevel getLevel() {
		return this.level;
	}

	boolean isLoggable(LogLevel level) {
		return level.ordinal() >= this.level.ordinal();
	}
}
