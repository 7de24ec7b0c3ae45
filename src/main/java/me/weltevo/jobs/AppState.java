/*
 * Holds the settings and captured page data of one job being set up, shared through a static
 * singleton whose accessors synchronize on the class, and written to "njw.ser" in a given
 * directory by Java serialization. copyFrom and applyTo move the URL, the hideUnchanged setting
 * and the version history between this state and a Job in opposite directions. toJob builds a new
 * Job from the state and finishes with applyTo. toVersion turns the stored version info, after the
 * optional transform, into a Snapshot. The parsed snapshot document is transient, so it is null
 * after loadFrom, while snapshotBytes survive.
 */
package me.weltevo.jobs;

import filters.SequentialFilterList;

import trigger.TriggerState;

import jodd.jerry.Jerry;

import app.store.Snapshot;

import app.net.FilterTemplate;
import app.util.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import me.weltevo.macros.MacroAction;

public class AppState implements Serializable {

    /**
     * Shared state that the synchronized static methods at the end of the class replace, clear,
     * read or lazily create.
     */
    public static AppState instance;

    public String url;
    public boolean notifyEnabled;

    public byte[] snapshotBytes;
    public SequentialFilterList transform;
    public String title;
    /**
     * Not serialized: after loadFrom this is null even when snapshotBytes were saved.
     */
    public transient Jerry snapshot;
    public List<MacroAction> macros;
    public FilterTemplate versionInfo;
    /**
     * Starts non-null so copyFrom and applyTo can delegate to it without a check, unless
     * setVersionHistory later stores null.
     */
    public TriggerState versionHistory = new TriggerState();
    public String jobName;
    /**
     * Set only by setSnapshot. It becomes the Job's last successful check time in toJob and the
     * Snapshot's time in toVersion.
     */
    public long lastSeenTime;
    public boolean changed;
    public boolean hideUnchanged;

    public String contentSelector;
    public String contentFilter;


    public void setUrl(final String url) {
        this.url = url;
    }

    public void setNotifyEnabled(final boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    /**
     * Reads the job's getCss value into url and its getSearchHTML value into hideUnchanged, the
     * reverse of applyTo, then marks the state as changed.
     */
    public void copyFrom(final Job job) {
        setUrl(job.getCss());
        setHideUnchanged(job.getSearchHTML());
        versionHistory.copyFrom(job);
        changed = true;
    }

    public void setSnapshotBytes(final byte[] snapshotBytes) {
        this.snapshotBytes = snapshotBytes;
    }

    public void setTransform(final SequentialFilterList transform) {
        this.transform = transform;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Stamps the capture time together with the document, so lastSeenTime tracks the most recent
     * snapshot set.
     */
    public void setSnapshot(final Jerry snapshot) {
        this.lastSeenTime = System.currentTimeMillis();
        this.snapshot = snapshot;
    }

    public void setMacros(List<MacroAction> macros) {
        this.macros = macros;
    }

    public void setVersionInfo(FilterTemplate versionInfo) {
        this.versionInfo = versionInfo;
    }

    public void setVersionHistory(TriggerState versionHistory) {
        this.versionHistory = versionHistory;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setHideUnchanged(final boolean hideUnchanged) {
        this.hideUnchanged = hideUnchanged;
    }

    public void setContentSelector(final String contentSelector) {
        this.contentSelector = contentSelector;
    }

    public void applyTo(final Job job) {
        job.setCss(url);
        job.setSearchHTML(hideUnchanged);
        versionHistory.applyTo(job);
    }

    /**
     * The Job gets id -1, a fresh random GUID, the current time as creation time and the New check
     * result. contentSelector becomes its user agent, contentFilter its accept language and
     * notifyEnabled its desktop mode. applyTo runs last, so url, hideUnchanged and the version
     * history come from this state.
     */
    public Job toJob() {
        final Job job = new Job(-1, jobName, url);
        job.setTimeCreated(System.currentTimeMillis());
        job.setGuid(UUID.randomUUID());
        job.setLastSuccessfulCheckTime(lastSeenTime);
        job.setLastCheckResult(Job.CheckResult.New);
        job.setUserAgent(contentSelector);
        job.setAcceptLanguage(contentFilter);
        job.setDesktopMode(notifyEnabled);
        // Only a list of exactly one macro turns on the simple tracker; null, empty or longer
        // lists leave the Job's default.
        if (macros != null && macros.size() == 1) {
            job.setSimpleTracker(true);
        }
        applyTo(job);
        return job;
    }

    /**
     * True as soon as any macro reports isAuthentication; a null list gives false.
     */
    public boolean hasDeferredMacro() {
        if (macros != null) {
            for (MacroAction m : macros) {
                if (m.isAuthentication()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getSnapshotBytes() {
        return snapshotBytes;
    }

    public SequentialFilterList getTransform() {
        return transform;
    }

    public String getTitle() {
        return title;
    }

    public Jerry getSnapshot() {
        return snapshot;
    }

    public List<MacroAction> getMacros() {
        return macros;
    }

    public FilterTemplate getVersionInfo() {
        return versionInfo;
    }

    /**
     * Returns null without version info. Otherwise the transform, if set, rewrites it through
     * applyAll. The result carries lastSeenTime and the text, gets the editor content as JSON only
     * when hideUnchanged is false, and takes the job name as its URL.
     */
    public Snapshot toVersion() {
        final FilterTemplate vi = this.versionInfo;
        if (vi == null) {
            return null;
        }
        FilterTemplate vi2;
        if (transform != null) {
            vi2 = transform.applyAll(vi);
        } else {
            vi2 = vi;
        }
        final Snapshot result = new Snapshot(this.lastSeenTime, vi2.text);
        if (!hideUnchanged) {
            result.setJson(vi2.editor);
        }
        result.setUrl(getJobName());
        return result;
    }

    public TriggerState getVersionHistory() {
        return versionHistory;
    }

    public String getJobName() {
        return jobName;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isHideUnchanged() {
        return hideUnchanged;
    }

    public synchronized static void setInstance(AppState instance) {
        AppState.instance = instance;
    }

    public synchronized static void clearInstance() {
        setInstance(null);
    }

    public synchronized static AppState getInstance() {
        return instance;
    }

    /**
     * The check and the creation run under the class lock, so concurrent first callers all get the
     * same object.
     */
    public synchronized static AppState getOrCreateInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * A missing file gives null. Any failure while opening, reading or casting is logged and also
     * gives null, so a corrupt file looks the same as no file.
     */
    public static AppState loadFrom(File dir) {
        try {
            File file = new File(dir, "njw.ser");
            if (!file.exists()) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(file);
                 ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis))) {
                return (AppState) ois.readObject();
            }
        } catch (Exception e) {
            Logger2.logError(777772L, "load njw", e);
            return null;
        }
    }

    /**
     * Overwrites any earlier file. The streams close before true is returned, which flushes the
     * buffered bytes; any failure, including one on close, is logged and gives false.
     */
    public boolean saveTo(File dir) {
        try {
            try (FileOutputStream fis = new FileOutputStream(new File(dir, "njw.ser"));
                 ObjectOutputStream ois = new ObjectOutputStream(new BufferedOutputStream(fis))) {
                ois.writeObject(this);
            }
            return true;
        } catch (Exception e) {
            Logger2.logError(77771L, "save njw", e);
            return false;
        }
    }

    public void setContentFilter(final String filter) {
        this.contentFilter = filter;
    }
}
