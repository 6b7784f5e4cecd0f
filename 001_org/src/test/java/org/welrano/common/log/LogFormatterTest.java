/*
 * Formats a warning whose message has a parameter and a newline. Checks that LogFormatter's output
 * equals the newest EventTrace entry plus the line separator. That entry must show the class by
 * its simple name, the parameter filled in and the newline turned into a space.
 */
package org.welrano.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class LogFormatterTest {

	@Test
	public void formattedRecordIsTheTracedLine() {
		LogRecord record = new LogRecord(Level.WARNING, "Deleted {0}\nfile");
		record.setParameters(new Object[] { "a" });
		record.setSourceClassName("org.welrano.Some");
		record.setSourceMethodName("run");
		String line = new LogFormatter().format(record);

		List<LogEntry> entries = EventTrace.getLogEntries();
		// Formatting the record is expected to have appended it to the trace as its last entry.
		String traced = entries.get(entries.size() - 1).toString();
		assertEquals(traced + System.getProperty("line.separator"), line);
		assertTrue(traced, traced.endsWith(" WARNING Some.run: Deleted a file"));
	}
}
