/*
 * Extends JobResult with a primary and a secondary Difference and the Snapshot the check produced,
 * and stamps the timestamp at construction. createSample returns a fully populated instance with a
 * random GUID. getChangeRatio reports the primary diff's percentage, or -1 when no primary diff is
 * set.
 */
package app.jobs;

import java.util.UUID;

import app.store.Snapshot;
import me.weltevo.diff.Difference;
import me.weltevo.jobs.Job;

public class DiffJobResult extends JobResult {

  public Difference diff;
  public Difference secondaryDiff;
  public Snapshot snapshot;

  public DiffJobResult(Job job) {
    super(job);
    // Replaces JobRecord's default timestamp of 0, so getDurationMillis measures from startTime to
    // construction.
    this.setTimestamp(System.currentTimeMillis());
  }

  /**
   * Builds a result filled with fixed sample data.
   */
  public static DiffJobResult createSample() {
    Job job = new Job(123, "https://www.example.com/", "");
    job.setGuid(UUID.randomUUID());
    DiffJobResult result = new DiffJobResult(job);
    long now = System.currentTimeMillis();
    result.setStartTime(now);
    // Start time and timestamp share one value, so the sample's getDurationMillis is 0.
    result.setTimestamp(now);
    String oldNote = "This was the old text.";
    String newNote = "This is the new text.";
    String finalUrl = "https://www.example.com/final";
    Difference changedDiff = new Difference(oldNote, newNote);
    changedDiff.computeDiffs();
    Snapshot snapshot = new Snapshot(now, newNote);
    snapshot.setHash(987654321L);
    result.setDiff(changedDiff);
    result.setSnapshot(snapshot);
    result.setFinalUrl(job.getAddress());
    result.setFinalUrl(finalUrl);
    return result;
  }

  public Snapshot getSnapshot() {
    return snapshot;
  }

  public void setSecondaryDiff(Difference secondaryDiff) {
    this.secondaryDiff = secondaryDiff;
  }

  public void setDiff(Difference diff) {
    this.diff = diff;
  }

  public void setSnapshot(Snapshot snapshot) {
    this.snapshot = snapshot;
  }

  public void setStartTime(long start) {
    this.startTime = start;
  }

  public double getChangeRatio() {
    return diff != null ? diff.getPercentage() : -1;
  }

  public Difference getSecondaryDiff() {
    return secondaryDiff;
  }

  public Difference getDiff() {
    return diff;
  }
}
