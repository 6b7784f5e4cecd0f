/*
 * Keeps the latest 500 log entries in memory, dropping the oldest first; both methods lock on the
 * class, and readers get a copy they can iterate while entries keep arriving.
 */
package org.welrano.common.log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EventTrace {
	private static final int MAX_LOG_LINES = 500;
	private static final List<LogEntry> logEntries = new LinkedList<LogEntry>();
	
	public static synchronized void addLogEntry(LogEntry logEntry) {
		logEntries.add(logEntry);
		while (logEntries.size() > MAX_LOG_LINES) {
			logEntries.remove(0);
		}
	}
	
	public static synchronized List<LogEntry> getLogEntries() {
		return new ArrayList<LogEntry>(logEntries);
	}
}
