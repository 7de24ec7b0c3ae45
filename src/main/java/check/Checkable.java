package check;

import me.weltevo.scheduler.TimePeriod;

/**
 * What the check queue reads of a tracker to decide when it is due.
 */
public interface Checkable {
	boolean getChecksInSilentTime();

	TimePeriod getTimePeriod();

	boolean getNotificationOnUnreachable();

	boolean getDeactivated();

	boolean isServerUnreachable();

	boolean isFailed();

	boolean getModified();

	int getFrequencyMobile();

	int getFrequencyWifi();

	long getLastActivityTime();

	long getLastFailureTime();

	void setTimestamp(long timestamp);

	boolean isUpdated();

	int getRepetition();
}
