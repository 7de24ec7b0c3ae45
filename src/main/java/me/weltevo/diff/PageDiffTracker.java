/*
 * Holds a pair of page versions, a from-version and a to-version taken from the ids a JobListener
 * provider lists for a page, and computes a Difference between their texts on demand. initialize
 * or loadVersions must run before navigation, because they fill versionIds and pick default
 * versions; goToNext and goToPrevious then move the pair along that list. Loaded snapshots are
 * held only through weak references and are loaded again from the provider once cleared. The
 * difference field is a lazy cache: the version setters and the navigation methods set it to null,
 * and getDiffs, getDifference and isChanged rebuild it through calculateDiff.
 */
package me.weltevo.diff;

import app.util.Logger2;
import app.util.TextUtils2;
import app.store.JobListener;
import app.store.Snapshot;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Keeps track of pair-by-pair differences for a page.
 */
public class PageDiffTracker implements Serializable {
    /**
     * Thrown when a version cannot be loaded.
     */
    public static class VersionNotFoundException extends RuntimeException {
        public VersionNotFoundException(final long version, final String description) {
            // The message puts the caller's description first, which is "from" or "to" in this
            // class, then the version number in parentheses.
            super(description + " version (" + version + ") was not found.");
        }
    }

    /**
     * A checked exception, thrown by loadVersions and so by initialize when the provider lists no
     * version ids for the page.
     */
    public static class NoVersionsException extends Exception { }

    //==========================================================================

    /**
     * The URL used when a version has none of its own.
     */
    public String url;

    /**
     * Set by initialize from its url argument, not from setUrl.
     */
    public String pageName;

    /**
     * Weak and transient, so both the garbage collector and serialization can drop the snapshot;
     * loadToVersion then loads it again from the provider.
     */
    public transient WeakReference<Snapshot> toCache;

    public transient WeakReference<Snapshot> fromCache;

    /**
     * Transient, so it is null after deserialization and must be set again before loadVersions,
     * which throws IllegalStateException without it.
     */
    public transient JobListener provider;

    public long fromTime;

    /**
     * -1 means no version chosen yet; loadVersions replaces -1 with a default and
     * hasDistinctVersions treats it as unset.
     */
    public int fromVersion = -1;

    public int toVersion = -1;

    public int pageId;

    /**
     * Position of toVersion in versionIds, as reported by TextUtils2.sortedInsertIndex; navigation
     * and hasNext work from this index rather than from the id.
     */
    public int selectedIndex;

    public List<Integer> versionIds;

    public boolean verbose;

    public long toTime;

    /**
     * Null means the current pair has not been compared yet; readers call calculateDiff in that
     * case.
     */
    public Difference difference;

    /**
     * The URL of the version in the {@code toVersion} field, or {@code null} if the
     * version has not been loaded.
     */
    public String toVersionUrl;

    /**
     * Navigates to the previous version.
     */
    public void goToPrevious() {
        // The loaded from-snapshot becomes the new to-snapshot, so no reload is needed for it; the
        // new from is the id one step before the selection, clamped to index 0, so at the oldest
        // version both sides are the same id and calculateDiff compares that version with itself.
        if (!hasPrevious()) throw new IllegalStateException("no prev");
        toCache = fromCache;
        fromCache = null;
        toVersion = fromVersion;
        selectedIndex = TextUtils2.sortedInsertIndex(versionIds, toVersion);
        fromVersion = versionIds.get(Math.max(selectedIndex - 1, 0));
        difference = null;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setFromVersion(int fromVersion) {
        // Only the from side is reset; selectedIndex is left alone, so isOutOfSequence can later
        // report a gap between the two.
        this.fromVersion = fromVersion;
        fromCache = null;
        difference = null;
    }

    public void setUrl(String url) {
        // A null URL is logged with a fixed error id and replaced by a fixed default address, so
        // url is never left null by this setter.
        if (url == null) {
            String err = "url == null";
            Logger2.logError(202211151908L, err, new NullPointerException(err));
            url = "https://www.google.com/";
        }
        this.url = url;
    }

    /**
     * Sets the version provider and page, then loads the versions.
     * 
     * @param provider The version provider.
     * @param url Stored as the page name.
     * @param pageId The page's ID.
     * @throws NoVersionsException If there are no versions.
     */
    public void initialize(final JobListener provider, 
            final String url, final int pageId) throws NoVersionsException {
        // The fields must be set before loadVersions, which reads provider and pageId.
        this.provider = provider;
        this.pageName = url;
        this.pageId = pageId;
        loadVersions();
    }

    /**
     * Sets the version to compare to.
     * 
     * @param toVersion The version.
     */
    public void setToVersion(final int toVersion) {
        // Clearing toCache makes the next calculateDiff load the new version instead of reusing
        // the previous snapshot.
        this.toVersion = toVersion;
        toCache = null;
        difference = null;
        selectedIndex = TextUtils2.sortedInsertIndex(versionIds, toVersion);
    }

    /**
     * Loads the to-snapshot first, then chooses one of two paths: with no distinct pair both sides
     * are the to-text and fromTime copies toTime; otherwise the from-snapshot is loaded too. On
     * each side the snapshot's own URL is used when present, and url otherwise.
     */
    public final void calculateDiff() {
        try {
            final Snapshot to = loadToVersion();
            toTime   = to.getTime();
            String fromUrl = to.getUrl() != null ? to.getUrl() : url;
            if (!hasDistinctVersions()) {
                // Only one version: compare it with itself.
                String toContent = to.getText();
                difference = new Difference(toContent, toContent);
                difference.setFlagIgnored(verbose);
                difference.computeDiffs();
                difference.setFromUrl(fromUrl);
                difference.setToUrl(fromUrl);
                difference.markDiffs(to.getJson(), to.getJson());
                fromTime = toTime;

            } else {
                final Snapshot from = loadFromVersion();
                fromTime = from.getTime();
                difference = new Difference(from.getText(), to.getText());
                difference.setFlagIgnored(verbose);
                difference.computeDiffs();
                difference.setFromUrl(from.getUrl() != null ? from.getUrl() : url);
                difference.setToUrl(fromUrl);
                difference.markDiffs(from.getJson(), to.getJson());
            }

        } catch (Throwable ex) {
            // Any failure, including a missing version, is logged; if no difference exists after
            // the failure, one is built whose two sides are the error message, with the stack
            // trace added when verbose, so callers still receive a Difference.
            final long uid = 86_202_125_629_860L;
            Logger2.logError(uid, "calculate-diff", ex);
            if (difference == null) {
                String message = "There was an error: " + ex;
                if (verbose) {
                    StringWriter sw = new StringWriter();
                    ex.printStackTrace(new PrintWriter(sw));
                    message += "\n" + sw;
                }
                difference = new Difference(message, message);
                difference.computeDiffs();
            }
        }
    }

    /**
     * Sets whether the diffs are trimmed to their context.
     * @param trim Whether to trim the diffs.
     */
    public void setTrimmed(final boolean trim) {
        // Calls getDiffs, so a comparison is computed first if none exists; diffs without trimming
        // info are skipped, and trimmed means the trimmed part is made invisible.
        for (diff_match_patch.Diff diff: getDiffs()) {
            DiffContextTrimmer.TrimInfo trimInfo = diff.trimming;
            if (trimInfo != null)
                trimInfo.setVisible(!trim);
        }
    }

    public List<diff_match_patch.Diff> getDiffs() {
        // Lazily computes the comparison; after calculateDiff the field is set even on failure,
        // because the error path builds a Difference.
        if (difference == null) calculateDiff();
        return difference.getDiffs();
    }

    public Difference getDifference() {
        if (difference == null) calculateDiff();
        return difference;
    }

    public Snapshot loadFromVersion() {
        Snapshot obj = null;
        // The field is read once into a local, so a later clear of fromCache cannot affect this
        // check.
        WeakReference<Snapshot> cache = fromCache;
        if (cache != null) {
            obj = cache.get();
            if (obj != null) return obj;
        }

        obj = provider.loadVersion(fromVersion);

        // When the requested id cannot be loaded, the oldest listed id is tried instead and the
        // substitution is logged; only when that also fails does the call throw. The cached
        // snapshot is then the oldest one while fromVersion keeps its value.
        if (obj == null) {
            obj = provider.loadVersion(versionIds.get(0));
            if (obj == null)
                throw new VersionNotFoundException(fromVersion, "from");
            Throwable e = new IllegalStateException("Could not find " + fromVersion
                + ", using oldest: " + obj.getId());
            Logger2.logError(202108171910L, "version-not-found", e);
        }
        fromCache = new WeakReference<>(obj);
        return obj;
    }

    public int getFromVersion() {
        return fromVersion;
    }

    public long getFromTime() {
        return fromTime;
    }

    public String getPageName() {
        return pageName;
    }

    public Snapshot loadToVersion() {
        Snapshot obj = null;
        WeakReference<Snapshot> cache = toCache;
        if (cache != null) {
            obj = cache.get();
            if (obj != null) {
                toVersionUrl = obj.getUrl();
                return obj;
            }
        }

        // Unlike the from side there is no fallback: a missing to-version throws
        // VersionNotFoundException.
        obj = provider.loadVersion(toVersion);
        if (obj == null) {
            throw new VersionNotFoundException(toVersion, "to");
        }
        toCache = new WeakReference<>(obj);
        // Set on a real load here, and on a cache hit above.
        toVersionUrl = obj.getUrl();
        return obj;
    }

    public int getToVersion() {
        return toVersion;
    }

    public long getToTime() {
        return toTime;
    }

    public String getToVersionUrl() {
        return toVersionUrl;
    }

    /**
     * Gets the index of the currently selected version for prev/next navigation.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getVersionCount() {
        return versionIds == null ? 0 : versionIds.size();
    }

    public boolean hasNext() {
        // True while a later index exists, or while from is still behind to at the last index.
        // Example: ids 10, 20, 30 at index 2 with from 20 and to 30 gives true; goToNext then sets
        // from to 30, to stays 30, and hasNext becomes false.
        return 
            (selectedIndex + 1 < versionIds.size()) || fromVersion < toVersion;
    }

    public boolean hasPrevious() {
        // A from-version that the lookup reports as -1 blocks backward moves; otherwise a move is
        // possible while from is past the first index or the selection is.
        int ix = TextUtils2.sortedInsertIndex(versionIds, fromVersion);
        if (ix == -1)
            return false;
        return ix > 0 || selectedIndex > 0;
    }

    /** Load versions and find a good default for toVersion. */
    public void loadVersions() throws NoVersionsException {
        // Reads the field into a local once; versionIds is assigned before the empty check, so
        // after NoVersionsException it holds the empty list.
        JobListener provider = this.provider;
        if (provider == null) throw new IllegalStateException("provider missing");
        versionIds = provider.listVersionIds(pageId);
        if (versionIds.size() <= 0) throw new NoVersionsException();
        // With no to-version chosen, the selection is the newest id, or the id just after a known
        // from-version, clamped to the last index; a from-version the lookup cannot place is
        // cleared.
        if (toVersion == -1) {
            if (fromVersion != -1) {
                int ix = TextUtils2.sortedInsertIndex(versionIds, fromVersion);
                if (ix == -1) {
                    // Non-existent version, back up to the second newest
                    selectedIndex = versionIds.size() - 1;
                    fromVersion = -1;

                } else {
                    // Example: ids 10, 20, 30 with from 20 at index 1 select index 2, so to
                    // becomes 30; with from 30 at index 2 the clamp keeps index 2, and both sides
                    // are 30.
                    selectedIndex = Math.min(ix + 1, versionIds.size() - 1);
                }
            } else {
                selectedIndex = versionIds.size() - 1;
            }
            toVersion = versionIds.get(selectedIndex);
            toCache = null;
            difference = null;
        } else {
            // An already chosen to-version is kept and only its position is looked up.
            selectedIndex = TextUtils2.sortedInsertIndex(versionIds, toVersion);
        }
        // Default from is the id one before the selection, clamped to 0: ids 10, 20, 30 with
        // nothing set give to 30 and from 20, while a single id 10 gives 10 for both, which
        // calculateDiff then compares with itself.
        if (fromVersion == -1) {
            fromVersion = versionIds.get(Math.max(0, selectedIndex - 1));
            fromCache = null;
            difference = null;
        }
    }

    public boolean hasDistinctVersions() {
        // Both ids must be set and differ; otherwise calculateDiff compares the to-version with
        // itself.
        return fromVersion != -1 && toVersion != -1 && fromVersion != toVersion;
    }

    public boolean isChanged() {
        if (difference == null) calculateDiff();
        return !difference.isIdentical();
    }

    /**
     * Returns TRUE if the selected version is more than one step away from the from-version.
     */
    public boolean isOutOfSequence() {
        // Example: selection at index 3 and from at index 1 gives a distance of 2, so true;
        // adjacent indexes or the same index give false.
        int savedIx = TextUtils2.sortedInsertIndex(versionIds, fromVersion);
        return Math.abs(selectedIndex - savedIx) > 1;
    }

    /**
     * Returns {@code true} if we have version data.
     */
    public boolean hasVersionData() {
        // We expect the following data:
        //     versionIds
        //     provider
        return !(versionIds == null || versionIds.size() < 1 || provider == null);
    }

    public void goToNext() {
        if (hasNext() == false)
            throw new IllegalStateException("no next");
        // The to-snapshot is reused as the new from-snapshot and toCache is cleared so the next
        // to-version is loaded fresh; at the last index the selection stays, leaving from and to
        // equal.
        fromCache = toCache;
        toCache = null;
        fromVersion = toVersion;
        if (selectedIndex + 1 < versionIds.size())
            selectedIndex++;
        // Any index outside the list, such as one left by a failed lookup, is reset to the newest
        // version before it is read.
        if (selectedIndex < 0 || selectedIndex >= versionIds.size()) {
            selectedIndex = versionIds.size() - 1;
        }
        toVersion = versionIds.get(selectedIndex);
        difference = null;
    }
}
