/*
 * Serializable matching contract: tests a Job, or a job given by id, guid, folder, name,
 * silent-time setting and check result.
 */
package me.weltevo.jobs;

import java.io.Serializable;
import java.util.UUID;

public interface IJobMatcher extends Serializable {
    public boolean matches2(Job job);
    public boolean isMatchAll();
    public boolean isMatchingEnabled();
    boolean matchesCheck(int jobId, UUID jobGuid, int folderId, String name, boolean isSilentTimeSet, Job.CheckResult checkResult);
}
