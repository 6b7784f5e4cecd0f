package org.welrano.utils;

/**
 * Utility class for very simple logging of messages to stdout/stderr.
 * 
 */
public class Log {

	private static final String LOG_LEVEL = "LogLevel";

	private static final String BASE_PACKAGE = "org.welrano.decklight";

	private static Severity MinSeverity = null;

	public static Severity getLoggedMinSeverity() {
		// Read once from the LogLevel system property; an unknown name keeps Warning.
		if (MinSeverity == null) {
			MinSeverity = Severity.Warning;
			String value = System.getProperty(LOG_LEVEL);
			if (value != null) {
				try {
					MinSeverity = Enum.valueOf(Severity.class, value);
				} catch (IllegalArgumentException ex) {
					System.err
							.println("Warning: invalid log level: " + value);
				}
			}
		}
		return MinSeverity;
	}

	private static boolean isWorth(Severity severity) {
		if (severity.ordinal() >= getLoggedMinSeverity().ordinal()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return the class-name with the common starting package removed.
	 * 
	 * @param elt
	 *            given element
	 * @return name of class-name with context
	 */
	private static String className(StackTraceElement elt) {
		String result = elt.getClassName();
		if (result.startsWith(BASE_PACKAGE)) {
			result = result.substring(BASE_PACKAGE.length());
		}
		return result;
	}

	/**
	 * Get context information for logging in the form "{class; at source line
	 * x}", if the logged minimum severity is Debug. Otherwise an empty string
	 * is returned.
	 * 
	 * @param nbFrames
	 *            number of (Log related) stack frames to skip.
	 * @return the context in form {Class.Method; line x}
	 */
	private static String getContext(int nbFrames) {
		// Context is built only at Debug level; this reads the field directly, so it is empty
		// until getLoggedMinSeverity has run.
		if (MinSeverity != Severity.Debug) {
			// this is faster, less overhead!
			return "";
		}
		Exception ex = new Exception();
		StackTraceElement[] stack = ex.getStackTrace();
		if (stack == null) {
			return "";
		}
		for (int index = 0; index < stack.length; index++) {
			String className = stack[index].getClassName();
			// Log's own frames are skipped, then nbFrames more caller frames.
			if (className.equals(Log.class.getName())) {
				continue;
			}
			if (nbFrames <= 0) {
				return " {" + className(stack[index]) + "."
						+ stack[index].getMethodName() + "; \""
						+ stack[index].getFileName() + "\" line "
						+ stack[index].getLineNumber() + "}";
			} else {
				nbFrames--;
			}
		}
		return "";
	}

	public static void message(int nbFrames, Severity severity, String message,
			Object... args) {
		if (isWorth(severity)) {
			String result = format(message, args);
			// Error and Catastroph go to stderr, lower severities to stdout.
			if (severity.ordinal() >= Severity.Error.ordinal()) {
				System.err.println(severity + getContext(nbFrames) + ": "
						+ result);
			} else {
				System.out.println(severity + getContext(nbFrames) + ": "
						+ result);
			}
		}
	}

	public static void message(Severity severity, String message,
			Object... args) {
		message(0, severity, message, args);
	}

	/**
	 * Format a message, replacing each "{n}" with the n-th argument.
	 * 
	 * @param message
	 *            formatting expression
	 * @param args
	 *            arguments to print
	 * @return String representation
	 */
	public static String format(String message, Object... args) {
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < message.length()) {
			char ch = message.charAt(i);
			// A brace needs room for at least one digit and '}'; e.g. "{0}" with "x" becomes "x".
			// A bad index prints a trace and the brace is kept literally.
			if ((ch == '{') && (i <= (message.length() - 3))) {
				try {
					int j = message.indexOf('}', i + 1);
					int index = Integer.parseInt(message.substring(i + 1, j));
					result.append(args[index]);
					i = j + 1;
				} catch (Exception ex) {
					ex.printStackTrace();
					result.append(ch);
					i++;
				}
			} else {
				result.append(ch);
				i++;
			}
		}
		return result.toString();
	}

	public static void debug(String message, Object... args) {
		message(Severity.Debug, message, args);
	}

	public static void info(String message, Object... args) {
		message(Severity.Info, message, args);
	}

	public static void warning(String message, Object... args) {
		message(Severity.Warning, message, args);
	}

	public static void error(String message, Object... args) {
		message(Severity.Error, message, args);
	}

	public static void catastroph(String message, Object... args) {
		message(Severity.Catastroph, message, args);
	}

}
