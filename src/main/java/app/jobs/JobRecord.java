package app.jobs;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import me.weltevo.jobs.Job;

public class JobRecord implements Serializable {

  /**
   * Guarded by its own monitor. Being final keeps that lock object stable.
   */
  public final Set<Long> seenIds = new HashSet<>();
  public final Job job;
  /**
   * Not synchronized. Defaults to 0 until setTimestamp is called.
   */
  public long timestamp;

  /**
   * Constructor
   *
   * @param job The job
   */
  public JobRecord(Job job) {
    this.job = job;
  }

  /**
   * Checks whether the given id has been marked as seen.
   *
   * @param otherId The id to check
   * @return A value indicating whether the id was marked as seen
   */
  public boolean hasSeen(long otherId) {
    synchronized (seenIds) {
      return seenIds.contains(otherId);
    }
  }

  /**
   * Marks the given id as seen.
   *
   * @param otherId The id to mark
   */
  public void markSeen(long otherId) {
    synchronized (seenIds) {
      seenIds.add(otherId);
    }
  }

  public long getTimestamp() {
    return timestamp;
  }

  public Job getJob() {
    return job;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
}
