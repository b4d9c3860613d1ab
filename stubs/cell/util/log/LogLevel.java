/* Stand-in for the framework's cell.util.log.LogLevel: a small working replacement, written from this project's calls. */
package cell.util.log;

/**
 * Log levels from most to least verbose; a message is printed when its level is at or above
 * the level set in {@link LogManager}.
 */
public enum LogLevel {

	DEBUG("D"),

	INFO("I"),

	WARNING("W"),

	ERROR("E");

	private final String tag;

	LogLevel(String tag) {
		this.tag = tag;
	}

	String getTag() {
		return this.tag;
	}
}
