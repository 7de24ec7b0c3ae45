package app.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Wall-clock helpers: a date-and-time text for a point in time, and the local midnight of today.
 */
public class Clock {

	/** The time as local "yyyy-MM-dd HH:mm:ss". */
	public static String format(long time) {
		DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return f.format(new Date(time));
	}

	/** Today at 00:00 local time. */
	public static Date getStartOfToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
