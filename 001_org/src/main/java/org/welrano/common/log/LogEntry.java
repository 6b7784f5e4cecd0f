/*
 * Holds the fields of one log record and builds the text line only when toString is called.
 */
package org.welrano.common.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * One formatted log record; toString() is the log line.
 */
public class LogEntry {
	private final long millis;
	private final Level level;
	private final String sourceClass;
	private final String sourceMethod;
	private final String message;

	public LogEntry(long millis, Level level, String sourceClass, String sourceMethod, String message) {
		this.millis = millis;
		this.level = level;
		this.sourceClass = sourceClass;
		this.sourceMethod = sourceMethod;
		this.message = message;
	}

	/**
	 * For example "2026-12-12 13:40:02.125 WARNING Debug.warn: message".
	 */
	@Override
	public String toString() {
		// lastIndexOf gives -1 for a name without a dot, so that name is kept whole, and a null
		// class gives an empty name before the dot.
		String className = sourceClass == null ? "" : sourceClass.substring(sourceClass.lastIndexOf('.') + 1);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis)) + " " + level + " "
				+ className + "." + sourceMethod + ": " + message;
	}
}
