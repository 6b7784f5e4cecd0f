/*
 * Static logging front end over java.util.logging: each call finds the first stack frame outside
 * this class and Thread, then logs through the logger named after that caller's package, tagged
 * with the caller's class and method. All level wrappers funnel into log(). A switch read once
 * from the Debug system property at class load is exposed by isEnabled().
 */
package org.welrano.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Debug {

	private static final String DEBUG_PROPERTY = "Debug";
	
	private static final String DebugPackage;
	private static final String DebugClass = Debug.class.getName();
	
	/**
	 * True when the Debug system property is set to anything but false, in any case; it then also
	 * turns on the class loader's default assertion status for classes it loads afterwards.
	 */
	private static final boolean enabled;
	
	static {
		int lastDot = DebugClass.lastIndexOf('.');
		DebugPackage = DebugClass.substring(0, lastDot);
		
		String debug = System.getProperty(DEBUG_PROPERTY);
		enabled = (debug != null) && !debug.equalsIgnoreCase("false");
		if (enabled) {
			Debug.class.getClassLoader().setDefaultAssertionStatus(true);
		}
	}
	
	public static void log(Level level, String message, Object ... args) {
		String[] strArgs = new String[args.length];
		for (int i=0; i<args.length; i++) {
			strArgs[i] = String.valueOf(args[i]);
		}
		
		String className = "";
		String methodName = "";
		String packageName = "org.welrano.common.log";
		
		try {
			packageName = DebugPackage;
			
			// Skips frames whose class name begins with this class's full name, and the
			// Thread.getStackTrace frame; any failure here leaves the package default and empty
			// class and method names.
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			int index = 0;
			while (index < stack.length && (
					stack[index].getClassName().startsWith(DebugClass)
					|| stack[index].getClassName().startsWith("java.lang.Thread"))) {
				index ++;
			}
			if (index < stack.length) {
				int lastDot = stack[index].getClassName().lastIndexOf('.');
				packageName = stack[index].getClassName().substring(0, lastDot);
			}

			className = stack[index].getClassName();
			methodName = stack[index].getMethodName();
		}
		catch (Throwable ignore) {
			// The log should survive
		}
		
		Logger logger = Logger.getLogger(packageName);
		if (logger.isLoggable(level)) {
			// A lone Throwable argument is attached as the thrown exception, which is how
			// warn(Throwable) and error(String, Throwable) reach the handler; otherwise the
			// stringified arguments become the parameters.
			if (args.length==1 && (args[0] instanceof Throwable)) {
				logger.logp(level, className, methodName, message, (Throwable)args[0]);
			}
			else {
				logger.logp(level, className, methodName, message, (Object[])strArgs);
			}
		}
	}
	
	public static void debug(String message, Object ... args) {
		log(Level.FINE, message, args);
	}
	
	public static void info(String message, Object ... args) {
		log(Level.INFO, message, args);
	}
	
	public static void warn(String message, Object ... args) {
		log(Level.WARNING, message, args);
	}
	
	public static void warn(Throwable t) {
		log(Level.WARNING, t.getMessage(), t);
	}
	
	public static void error(String message, Object ... args) {
		log(Level.SEVERE, message, args);
	}
	
	public static void error(String message, Throwable t) {
		log(Level.SEVERE, message, t);
	}
	
	public static void error(Throwable t) {
		log(Level.SEVERE, t.getMessage(), t);
	}

	public static void doNothing() {
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
