package app.store;

import me.weltevo.jobs.Job;

/**
 * Keeps a tracker's site icon.
 */
public interface IconStore {
	void saveIcon(Job job, byte[] icon);
}
