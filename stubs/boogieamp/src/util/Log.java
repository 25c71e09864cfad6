// Stand-in for the Boogie parser library (no registry serves it): only the members this project calls.
package util;

/** Writes to standard error, so that a program's answer stays alone on standard output. */
public class Log {
	public static void info(String message) {
		System.err.println("INFO: " + message);
	}

	public static void error(String message) {
		System.err.println("ERROR: " + message);
	}
}
