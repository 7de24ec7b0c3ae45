package app.store;

import java.util.Collection;
import java.util.List;

import me.weltevo.jobs.Job;

/**
 * The stored page versions of the trackers; app.db.VersionStore keeps them in SQLite.
 */
public interface JobListener {
	/** Version ids of the tracker, oldest first. */
	List<Integer> listVersionIds(int jobId);

	Snapshot loadVersion(int versionId);

	/** Deletes the tracker's unprotected versions older than time. */
	int deleteBefore(int jobId, long time);

	/** Deletes unprotected versions older than days and older than the seen one, except for retain. */
	int deleteOldVersions(int days, Collection<Job> retain);

	void deleteForJob(int jobId);

	void deleteVersion(long versionId);

	Snapshot loadLatestForJob(int jobId);

	Snapshot loadPreviousVersion(int versionId);

	boolean hasVersions(int versionId);

	/** Count of the tracker's versions newer than this one. */
	int countNewer(int versionId);

	void insertVersion(Job job, Snapshot version);

	/** Stores the version unless an equal text stands beside it in time; sets its id either way. */
	void saveVersion(Job job, Snapshot version);

	/** Protects the version from deletion by age, or lifts that. */
	void setFlag(long versionId, boolean protect);
}
