package logging;

import app.logs.LogRecord;

/**
 * Turns a log record into the text shown to the user.
 */
public interface LogFormatter {
	String format(LogRecord record);
}
