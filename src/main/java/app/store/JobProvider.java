package app.store;

import me.weltevo.jobs.Job;

/**
 * Looks up loaded trackers.
 */
public interface JobProvider {
	Job findJobByUuid(String guid);

	Job findJobById(int jobId);
}
