package app.store;

import java.util.List;

import me.weltevo.jobs.Job;

/**
 * The stored trackers; app.db.JobDatabase keeps them in SQLite.
 */
public interface JobStore {
	/** Stores the newest version the user has seen and the count of unseen changes. */
	void updateJobSettings(Job job, int latestVersion, int unseenChanges);

	Job findByName(String name);

	void insertJob(Job job);

	boolean updateJob(Job job);

	/** Deletes the tracker; its versions go through the version store. */
	void deleteJob(Job job, JobListener versions);

	Job getJob(int id);

	/** Deletes the trackers whose recycle-bin deadline is before time and returns their ids. */
	List<Integer> deleteDeletedBefore(long time, JobListener versions);

	List<Job> getAllJobs();
}
