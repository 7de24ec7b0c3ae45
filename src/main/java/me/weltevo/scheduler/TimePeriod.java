package me.weltevo.scheduler;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * A daily time window (minutes after midnight, -1 = unset) with an optional set of weekdays (bit
 * 0 = Sunday ... bit 6 = Saturday, 0 = every day). The window ends before start when it runs over
 * midnight, e.g. 22:00-06:00. Used for a tracker's check hours and for the quiet time.
 */
public class TimePeriod implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private int startTime;
	private int endTime;
	private int weekDays;
	private boolean timeEnabled;

	public TimePeriod(int startTime, int endTime, int weekDays) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.weekDays = weekDays;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public int getWeekDays() {
		return weekDays;
	}

	public void setWeekDays(int weekDays) {
		this.weekDays = weekDays;
	}

	public boolean isTimeEnabled() {
		return timeEnabled;
	}

	public void setTimeEnabled(boolean timeEnabled) {
		this.timeEnabled = timeEnabled;
	}

	/** True when both ends of the window are set. */
	public boolean hasSchedule() {
		return startTime >= 0 && endTime >= 0;
	}

	/**
	 * True when the restriction is in force now: on a listed weekday (any day when none are
	 * listed) and, with the time window enabled, inside it. A period restricting nothing is never
	 * active.
	 */
	public boolean isActive() {
		return isActiveAt(System.currentTimeMillis());
	}

	public boolean isActiveAt(long time) {
		boolean timed = timeEnabled && hasSchedule();
		if (!timed && weekDays == 0) {
			return false;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		if (!isDayIncluded(cal.get(Calendar.DAY_OF_WEEK) - 1)) {
			return false;
		}
		if (!timed) {
			return true;
		}
		int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		if (startTime <= endTime) {
			return minute >= startTime && minute < endTime;
		}
		return minute >= startTime || minute < endTime;
	}

	public boolean isDayIncluded(int day) {
		return weekDays == 0 || (weekDays & (1 << day)) != 0;
	}

	/** The next moment, after time, at which the period becomes active; time itself if active. */
	public long nextStartTime(long time) {
		if (isActiveAt(time)) {
			return time;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		boolean timed = timeEnabled && hasSchedule();
		for (int i = 0; i <= 8; i++) {
			if (timed) {
				cal.set(Calendar.HOUR_OF_DAY, startTime / 60);
				cal.set(Calendar.MINUTE, startTime % 60);
			} else {
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
			}
			if (cal.getTimeInMillis() > time && isActiveAt(cal.getTimeInMillis())) {
				return cal.getTimeInMillis();
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return time;
	}

	public String formatTimeRange() {
		return formatMinutes(startTime) + " - " + formatMinutes(endTime);
	}

	/** Short names of the listed weekdays, comma separated; empty for every day. */
	public String describeWeekdays() {
		String[] names = new DateFormatSymbols().getShortWeekdays();
		StringBuilder sb = new StringBuilder();
		for (int day = 0; day < 7; day++) {
			if (weekDays != 0 && isDayIncluded(day)) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(names[day + 1]);
			}
		}
		return sb.toString();
	}

	/** "HH:MM-HH:MM" with ";days" when weekdays are listed; parse reads it back, enabled. */
	public String describe() {
		return formatMinutes(startTime) + "-" + formatMinutes(endTime) + (weekDays != 0 ? ";" + weekDays : "");
	}

	public static TimePeriod parse(String text) {
		String[] parts = text.trim().split(";");
		String[] times = parts[0].split("-");
		TimePeriod period = new TimePeriod(parseMinutes(times[0]), parseMinutes(times[1]),
				parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
		period.setTimeEnabled(true);
		return period;
	}

	public static String formatMinutes(int minutes) {
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	public static int parseMinutes(String text) {
		String[] hm = text.trim().split(":");
		return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
	}

	@Override
	public TimePeriod clone() {
		try {
			return (TimePeriod) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
