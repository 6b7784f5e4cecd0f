/*
 * Formats java.util.logging records as one line plus an optional stack trace and, as a side
 * effect, stores each formatted entry in EventTrace. setup() puts one shared instance on the root
 * logger's handlers present at the time of the call.
 */
package org.welrano.common.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.welrano.common.utils.Utils;

public class LogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder formattedMessage = new StringBuilder();

		String message = record.getMessage();
		if (message == null) {
			message = "";
		}
		// Line breaks become spaces so the message stays on one line; only an appended stack trace
		// spans several lines.
		message = message.replace('\n', ' ');

		if (record.getParameters()!=null && record.getParameters().length>0) {
			formattedMessage.append(MessageFormat.format(message, record.getParameters()));
		}
		else {
			formattedMessage.append(message);
		}

		Throwable ex = record.getThrown();
		if (ex != null) {
			formattedMessage.append(Utils.NEW_LINE);
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			formattedMessage.append(writer.getBuffer());
		}
		
		LogEntry entry = new LogEntry(
				record.getMillis(), record.getLevel(),
				record.getSourceClassName(), record.getSourceMethodName(), 
				formattedMessage.toString());

		EventTrace.addLogEntry(entry);
		
		return entry.toString() + Utils.NEW_LINE;
	}
	
	public static void setup() {
		Formatter formatter = new LogFormatter();
		for (Handler handler : Logger.getLogger("").getHandlers()) {
			handler.setFormatter(formatter);
		}
	}
}
