/*
 * Keeps the UnseenChanges records of all jobs and writes the whole collection to one file by Java
 * serialization after each change. Every public method synchronizes on the store. All of them
 * except findByJobId call ensureLoaded, so the file is read once, on first use. recordChange
 * replaces a job's record with a fresh one that carries over its history. The acknowledge methods
 * move a record's acknowledgement, and removeJobs drops records.
 */
package me.weltevo.jobs;

import app.jobs.DiffJobResult;
import app.util.Logger2;

import app.store.Snapshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class UnseenChangesStore {

    public final File file;
    public boolean loaded;
    public Collection<UnseenChanges> changes;

    public UnseenChangesStore(final File file) {
        this.file = file;
    }

    public final synchronized void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Does not load the store: before a load, changes is null. The callers in this class call
     * ensureLoaded first.
     */
    public final synchronized UnseenChanges findByJobId(long id) {
        for (UnseenChanges chg : changes) {
            if (chg.getJobId() == id) {
                return chg;
            }
        }
        return null;
    }

    /**
     * Returns the first record in iteration order that has unacknowledged versions and that the
     * matcher accepts. The matcher is passed ContentChanged as the last result, and a null GUID
     * becomes a null UUID.
     */
    public synchronized UnseenChanges findFirstMatch(IJobMatcher selector) {
        ensureLoaded();
        for (UnseenChanges chg : changes) {
            final UUID id = chg.getGuid() != null ? UUID.fromString(chg.getGuid()) : null;
            if (chg.hasUnacknowledged() && selector.matchesCheck(chg.getJobId(), id, chg.getFolderId(), chg.getJobName(), !chg.isDeactivated(), Job.CheckResult.ContentChanged)) {
                return chg;
            }
        }
        return null;
    }

    /**
     * The list is new, but the records in it are the stored objects themselves.
     */
    public synchronized List<UnseenChanges> copyAll() {
        ensureLoaded();
        return new ArrayList<UnseenChanges>(changes);
    }

    /**
     * A missing file starts an empty list. Any read or cast failure is logged, starts an empty
     * list and deletes the file, so the same bad file is not read again. Both paths set loaded.
     */
    public synchronized void load() {
        if (!file.exists()) {
            this.changes = new ArrayList<UnseenChanges>();
            this.loaded = true;
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
            this.changes = (Collection<UnseenChanges>) ois.readObject();
            ois.close();
        } catch (Throwable e) {
            Logger2.logError(7477278278L, "unseen-load", e);
            this.changes = new ArrayList<UnseenChanges>();
            file.delete();
        } finally {
            if (fis != null) {
                try {fis.close();} catch (Throwable e) {}
            }
        }
        this.loaded = true;
    }

    /**
     * Every call on a known job counts as a cancel and saves, even when the acknowledgement did
     * not move. The result reports only whether it moved.
     */
    public synchronized boolean acknowledge(long jobId, long version) {
        ensureLoaded();
        final UnseenChanges uc = findByJobId(jobId);
        if (uc != null) {
            final boolean status = uc.acknowledge(version);
            uc.incrementCancelled();
            save();
            return status;
        }
        return false;
    }

    /**
     * Example: a record {3, 5} acknowledged up to 5 has no revisions left and is removed. A
     * nonzero cancel count is reset. The store saves only when something changed.
     */
    public synchronized boolean acknowledgeUpTo(long jobId, long version) {
        ensureLoaded();
        final UnseenChanges uc = findByJobId(jobId);
        if (uc == null) {
            return false;
        }

        boolean modified = uc.acknowledgeUpTo(version);
        if (uc.countUnseen() <= 0) {
            changes.remove(uc);
            modified = true;
        }
        if (uc.getCancelledInARow() > 0) {
            modified = true;
            uc.resetCancelled();
        }
        if (modified) {
            save();
        }
        return modified;
    }

    /**
     * Saves only if at least one record was removed.
     */
    public synchronized void removeJobs(Collection<Integer> ids) {
        ensureLoaded();
        Iterator<UnseenChanges> i = changes.iterator();
        boolean modified = false;
        while (i.hasNext()) {
            UnseenChanges chg = i.next();
            if (ids.contains(chg.getJobId())) {
                i.remove();
                modified = true;
            }
        }
        if (modified) {
            save();
        }
    }

    public synchronized void recordChange(DiffJobResult result) {
        final Job job = result.getJob();
        final int jobId = job.getId();
        final int folderId = job.getFolder();
        final String jobName = job.getName();
        final Snapshot snapshot = result.getSnapshot();
        int version;
        if (snapshot == null) {
            Logger2.logError(289267890162L, "no-version", new RuntimeException());
            version = -1;
        } else {
            version = snapshot.getId();
        }
        ensureLoaded();
        final UnseenChanges uc = findByJobId(jobId);
        // The new record takes the job's current details and this change's difference. It keeps
        // the old record's revisions, acknowledgement and cancel count, and adds this version, or
        // -1 when the snapshot is missing.
        changes.remove(uc);
        // job.getGuid() is dereferenced here, so the job needs a GUID.
        final UnseenChanges uc2 = new UnseenChanges(jobId, job.getGuid().toString(), jobName, folderId, job.getDeactivated(), result.getSecondaryDiff(), result.getFinalUrl());
        if (uc != null) uc2.takeOver(uc);
        changes.add(uc2);
        // The score and the result's timestamp are set after construction, replacing the
        // constructor's current-time default.
        uc2.setTrackedVar(result.getScore());
        uc2.setLastChangeTime(result.getTimestamp());
        uc2.addUnseen(version);
        save();
    }

    /**
     * Overwrites the whole file. Failures are only logged, so the file can lag behind memory until
     * the next successful save. Closing the object stream closes the file too, so the second close
     * in the finally block has no effect.
     */
    public synchronized void save() {
        FileOutputStream fis = null;
        try {
            fis = new FileOutputStream(file);
            ObjectOutputStream ois = new ObjectOutputStream(new BufferedOutputStream(fis));
            ois.writeObject(changes);
            ois.flush();
            ois.close();
        } catch (Throwable e) {
            Logger2.logError(16086258028L, "unseen-save", e);
        } finally {
            if (fis != null) {
                try {fis.close();} catch (Throwable e) {}
            }
        }
    }


}
