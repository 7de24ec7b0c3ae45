/*
 * Accumulates uploaded and downloaded byte counts and a sticky flag for each connection type in an
 * EnumMap, creating a type's Counters the first time that type is used. addDownloaded and
 * addUploaded check their input, add the bytes and then OR the purged flag into the type's flag.
 */
package me.weltevo.jobs;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class TrafficStats {


    public static class Counters {
        public long uploaded;
        public long downloaded;
        public boolean flagged;

        public long getTotal() {
            return downloaded + uploaded;
        }

        public boolean isFlagged() {
            return flagged;
        }

        /**
         * Returns the new running total for that direction.
         */
        public static long addDownloadedBytes(final Counters c, final long bytes) {
            return c.downloaded += bytes;
        }

        public static long addUploadedBytes(final Counters c, final long bytes) {
            return c.uploaded += bytes;
        }

        /**
         * ORs bit 0 of the new flag into the current flag, so once set it stays set. Example:
         * false with 1 gives true, true with 0 stays true, and 2 leaves false unchanged because
         * only bit 0 counts.
         */
        public static boolean updateFlag(final Counters c, int newFlag) {
            byte v = (byte) (newFlag | (c.flagged ? 1 : 0));
            c.flagged = (v & 1) != 0;
            return (v & 1) != 0;
        }
    }

    public final Map<JobManager.ConnectionType, Counters> countersByType = new EnumMap<JobManager.ConnectionType, Counters>(JobManager.ConnectionType.class);

    public Collection<JobManager.ConnectionType> getConnectionTypes() {
        return countersByType.keySet();
    }

    /**
     * Keeps one Counters object per type, so later additions for that type go into the same
     * totals.
     */
    public Counters getOrCreateCounters(final JobManager.ConnectionType cn) {
        final Counters counters;
        if (!countersByType.containsKey(cn)) {
            counters = new Counters();
            countersByType.put(cn, counters);
        } else {
            counters = countersByType.get(cn);
        }
        return counters;
    }

    /**
     * Negative lengths and a null type are rejected before any Counters object is created.
     */
    public void addDownloaded(final long len, final JobManager.ConnectionType conn, final boolean purged) {
        if (len < 0) {
            throw new IllegalArgumentException("len = "+len);
        }
        if (conn == null) {
            throw new IllegalArgumentException("conn = null");
        }
        final Counters counters = getOrCreateCounters(conn);
        Counters.addDownloadedBytes(counters, len);
        Counters.updateFlag(counters, purged ? 1: 0);
    }

    /**
     * Same checks and flag handling as addDownloaded, applied to the uploaded total.
     */
    public void addUploaded(final long len, final JobManager.ConnectionType conn, final boolean purged) {
        if (len < 0) {
            throw new IllegalArgumentException("len = "+len);
        }
        if (conn == null) {
            throw new IllegalArgumentException("conn = null");
        }
        final Counters counters = getOrCreateCounters(conn);
        Counters.addUploadedBytes(counters, len);
        Counters.updateFlag(counters, purged ? 1: 0);
    }

}
