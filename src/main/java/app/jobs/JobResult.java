/*
 * Adds the outcome of one job check to JobRecord as plain mutable fields behind getters and
 * setters, with no validation or locking. The start time defaults to when the object is created,
 * and the duration is derived from it and the inherited timestamp.
 */
package app.jobs;

import java.util.Collection;

import app.cookie.Cookie2;
import me.weltevo.jobs.Job;

public class JobResult extends JobRecord {

  public CharSequence displayText;
  public Collection<Cookie2> changes;
  public String finalUrl;
  public long startTime = System.currentTimeMillis();
  public Double score;
  public String summary;
  public Job.CheckResult checkResult;

  /**
   * Constructor
   *
   * @param job The job
   */
  public JobResult(Job job) {
    super(job);
  }

  /**
   * @return The associated job
   */
  public Job getJob() {
    return super.getJob();
  }

  public Job.CheckResult getCheckResult() {
    return checkResult;
  }

  public String getSummary() {
    return summary;
  }

  public Collection<Cookie2> getChanges() {
    return changes;
  }

  /**
   * Timestamp minus start, cast to int: a start of 1000 and a timestamp of 1750 give 750, while an
   * unset timestamp of 0 gives a negative value.
   */
  public int getDurationMillis() {
    return (int) (getTimestamp() - startTime);
  }

  public String getFinalUrl() {
    return finalUrl;
  }

  public CharSequence getDisplayText() {
    return displayText;
  }

  public long getStartTime() {
    return startTime;
  }

  public Double getScore() {
    return score;
  }

  public void setCheckResult(Job.CheckResult checkResult) {
    this.checkResult = checkResult;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public void setChanges(Collection<Cookie2> newCookies) {
    this.changes = newCookies;
  }

  public String toString() {
    // Needs a non-null checkResult, because it calls getShortName on it.
    return "(job: " + getJob().getName() + ", result: " + checkResult.getShortName() + ")";
  }

  public void setFinalUrl(String finalUrl) {
    this.finalUrl = finalUrl;
  }

  public void setDisplayText(CharSequence displayText) {
    this.displayText = displayText;
  }

  public void setScore(Double score) {
    this.score = score;
  }
}
