/* Stand-in for the framework's cell.core.Version: a small working replacement, written from this project's calls. */
package cell.core;

public final class Version {

	private static final int MAJOR = 1;

	private static final int MINOR = 0;

	private static final int REVISION = 0;

	private Version() {
	}

	/**
	 * The version as "major.minor.revision", e.g. "1.0.0".
	 */
	public static String getNumbers() {
		return MAJOR + "." + MINOR + "." + REVISION;
	}
}
