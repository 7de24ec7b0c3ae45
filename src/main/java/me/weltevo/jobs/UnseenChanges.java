/*
 * Records, for one job, the version ids not yet seen and the highest acknowledged version id,
 * along with job details copied when the record is built. The sorted revision set also serves as
 * the lock for reading and changing itself and lastAcknowledgedVersionId. takeOver carries the
 * history over when the store replaces a record. acknowledge only moves the acknowledgement
 * forward, while acknowledgeUpTo also removes revisions at or below the version. cancelledInARow
 * is raised by the store's acknowledge and reset by its acknowledgeUpTo.
 */
package me.weltevo.jobs;

import app.util.Logger2;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import me.weltevo.diff.Difference;

public class UnseenChanges implements Serializable {

    private static final long serialVersionUID = 6462891584940953868L;

    /**
     * Starts at construction time; the store overwrites it with the result's timestamp.
     */
    private long lastChangeTime;
    private final String guid;
    private String jobName;
    private final Set<Long> unseenRevisions;
    private final int jobId;
    private int folderId;
    /**
     * Starts at 0. Revisions at or below it are not counted by countUnacknowledged.
     */
    private long lastAcknowledgedVersionId;
    private boolean deactivated;
    private Difference difference;
    private int cancelledInARow = 0;
    private String finalUrl;

    private Double trackedVar;

    public UnseenChanges(final int jobId, final String jobGuid, final String jobName, final int folderId, final boolean deactivated, final Difference difference, final String finalUrl) {
        super();
        this.jobId = jobId;
        this.guid = jobGuid;
        this.jobName = jobName;
        this.folderId = folderId;
        this.deactivated = deactivated;
        this.unseenRevisions = new TreeSet<Long>();
        this.lastChangeTime = System.currentTimeMillis();
        this.difference = difference;
        this.finalUrl = finalUrl;
    }

    /** Keeps the revisions, acknowledgement and cancel count of the record this one replaces. */
    public void takeOver(final UnseenChanges older) {
        // Locking the older record's set reads its revisions and its acknowledgement as one
        // consistent pair.
        synchronized (older.unseenRevisions) {
            unseenRevisions.addAll(older.unseenRevisions);
            lastAcknowledgedVersionId = older.lastAcknowledgedVersionId;
        }
        cancelledInARow = older.cancelledInARow;
    }

    public void addUnseen(long v) {
        synchronized (unseenRevisions) {
            unseenRevisions.add(v);
        }
    }

    public int getCancelledInARow() {
        return cancelledInARow;
    }

    public Difference getDifference() {
        return difference;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public int getFolderId() {
        return folderId;
    }

    public String getGuid() {
        return guid;
    }

    public int getJobId() {
        return jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public long getLastChangeTime() {
        return lastChangeTime;
    }

    /**
     * An empty set makes Collections.max throw. The exception is logged and -1 is returned.
     */
    public long getNewestVersion() {
        try {
            synchronized (unseenRevisions) {
                return Collections.max(unseenRevisions);
            }
        } catch (Throwable e) {
            Logger2.logError(186882352123L, "newest-version", e);
            return -1;
        }
    }

    /**
     * Counts revisions strictly above the acknowledgement. Example: revisions {3, 5, 8} with
     * acknowledgement 5 give 1.
     */
    public int countUnacknowledged() {
        synchronized (unseenRevisions) {
            long ack = lastAcknowledgedVersionId;
            int s = 0;
            for (Long v : unseenRevisions) {
                if (v > ack) {
                    ++s;
                }
            }
            return s;
        }
    }

    public int countUnseen() {
        synchronized (unseenRevisions) {
            return unseenRevisions.size();
        }
    }

    /**
     * Compares only against the newest revision. Example: {3, 5, 8} with acknowledgement 8 gives
     * false. An empty set gives -1 as newest, so the result is true unless the acknowledgement is
     * -1. The nested lock in getNewestVersion is re-entrant.
     */
    public boolean hasUnacknowledged() {
        synchronized (unseenRevisions) {
            return lastAcknowledgedVersionId != getNewestVersion();
        }
    }

    public void incrementCancelled () {
        this.cancelledInARow++;
    }

    public boolean isDeactivated() {
        return deactivated;
    }

    public void resetCancelled() {
        this.cancelledInARow = 0;
    }

    @Override
    public String toString() {
        return "(job: "+getJobName()+" #"+getJobId() +", unseen: "+countUnseen()+", unack: "+countUnacknowledged()+")";
    }

    /**
     * Moves forward only, and only to a version in the set; revisions are kept. Example:
     * acknowledgement 3 and {3, 5, 8}: 5 gives true, while 4 or 2 give false.
     */
    public boolean acknowledge(long id) {
        synchronized (unseenRevisions) {
            if (lastAcknowledgedVersionId < id && unseenRevisions.contains(id)) {
                lastAcknowledgedVersionId = id;
                return true;
            }
            return false;
        }
    }

    public void setLastChangeTime(long lastChangeTime) {
        this.lastChangeTime = lastChangeTime;
    }

    /**
     * Raises the acknowledgement if the version is higher, and removes every revision at or below
     * the version even when the acknowledgement was already higher. Example: {3, 5, 8} up to 5
     * leaves {8} with acknowledgement 5 and returns true.
     */
    public boolean acknowledgeUpTo(long version) {
        synchronized (unseenRevisions) {
            boolean modified = false;
            if (lastAcknowledgedVersionId < version) {
                lastAcknowledgedVersionId = version;
                modified = true;
            }
            Iterator<Long> it = unseenRevisions.iterator();
            while (it.hasNext()) {
                Long v = it.next();
                if (v <= version) {
                    it.remove();
                    modified = true;
                }
            }
            return modified;
        }
    }

    public void setTrackedVar(Double trackedVar) {
        this.trackedVar = trackedVar;
    }
}
