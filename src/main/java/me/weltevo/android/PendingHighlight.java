package me.weltevo.android;

/**
 * The tracker to flash once in the list when the user comes back to it from one of its screens,
 * or after it was added, duplicated or switched.
 */
public class PendingHighlight {
	public static final PendingHighlight instance = new PendingHighlight();

	private volatile int jobId = -1;

	public void update(int jobId) {
		this.jobId = jobId;
	}

	public int getJobId() {
		return jobId;
	}

	public void clear() {
		jobId = -1;
	}
}
