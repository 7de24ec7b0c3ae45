/*
 * Selects jobs with a comma-separated query of UUIDs, numeric ids and wildcard name patterns, plus
 * flag bits. parse splits the query into three transient collections, and matchesCheck tests a job
 * against them in order: UUIDs, then ids, then names. Bit 1 (isMatchingEnabled) lets deactivated
 * jobs match. Bit 2 (isExactOnly) drops name patterns, so only ids and UUIDs count. Only the query
 * and flags persist, through Java serialization, where readObject parses them again, or as JSON
 * through toJson and fromJsonObject.
 */
package me.weltevo.jobs;

import app.jobs.JobRecord;
import app.util.CsvWriter;
import app.util.StringUtils;
import app.util.TextUtils2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class JobSelector implements Serializable, IJobMatcher {

    private static final long serialVersionUID = 7789338830919099992L;

    /**
     * Matches lowercase hex only, so an uppercase UUID string is handled as digits or a name
     * pattern instead.
     */
    public static final Pattern UUID_PATTERN = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /**
     * Malformed JSON or a missing key is rethrown unchecked.
     */
    public static JobSelector fromJson(final String s) {
        try {
            return fromJsonObject(new JSONObject(s));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static JobSelector fromJsonObject(final JSONObject json) throws JSONException {
        final int flags = json.getInt("flags");
        final String query = json.getString("query");
        return parse(query, flags);
    }

    /**
     * Flags 3 or 2 always make the selector exact-only. The parsed UUID set is then replaced by
     * the caller's own set object, and ids are emptied.
     */
    public static JobSelector ofUuids(final Set<UUID> uuids, final boolean fullMatch) {
        final int flags = fullMatch ? 3 : 2;
        final JobSelector result = parse(joinUuids(uuids), flags);
        result.uuids = uuids;
        result.ids = new HashSet<Integer>();
        return result;
    }

    /**
     * Same as ofUuids, with the caller's id set kept and the UUIDs emptied.
     */
    public static JobSelector ofIds(final Set<Integer> ids, final boolean fullMatch) {
        final int flags = fullMatch ? 3 : 2;
        final JobSelector result = parse(joinIds(ids), flags);
        result.ids = ids;
        result.uuids = new HashSet<UUID>();
        return result;
    }

    /**
     * Full match sets bit 1, so a deactivated job still matches its own id.
     */
    public static JobSelector ofJob(final Job job) {
        final Integer id = job.getId();
        return ofIds(Collections.singleton(id), true);
    }

    public static JobSelector ofJobHolder(JobRecord job) {
        return ofJob(job.getJob());
    }

    public static Collection<Integer> collectIds(final Collection<Job> jobs) {
        final Collection<Integer> ids = new ArrayList<Integer>(jobs.size());
        for (Job j : jobs) {
            ids.add(j.getId());
        }
        return ids;
    }

    public static Collection<Integer> idsOf(Job... jobs) {
        return collectIds(Arrays.asList(jobs));
    }

    public static JobSelector matchAll(boolean fullMatch) {
        // Without bit 2, "*" is kept as a name pattern, which isMatchAll inspects.
        return parse("*", fullMatch ? 1 : 0);
    }

    /**
     * Example: "12, a*, <uuid>" with flags 0 puts 12 into ids and also adds a pattern for "12",
     * adds a pattern for "a*", and puts the UUID into uuids. With bit 2 set, only the id and the
     * UUID are kept. Each part is trimmed before it is tested.
     */
    public static JobSelector parse(final String query, final int flags) {
        final String[] parts = CsvWriter.splitRow(query, ',');
        final JobSelector result = new JobSelector(query, flags);
        result.namePatterns = new ArrayList<Pattern>(parts.length);
        result.ids = new HashSet<Integer>(parts.length);
        result.uuids = new HashSet<UUID>(parts.length);
        boolean exactOnly = result.isExactOnly();
        for (String part : parts) {
            String spart = part.trim();
            // A part that looks like a UUID never becomes an id or a name pattern.
            if (!UUID_PATTERN.matcher(spart).matches()) {
                if (StringUtils.isDigits(spart)) {
                    try {
                        int id = Integer.parseInt(spart);
                        result.ids.add(id);
                    } catch (NumberFormatException e) {
                    }
                }
                if (!exactOnly) {
                    final Pattern pattern = StringUtils.wildcardToPattern(spart);
                    result.namePatterns.add(pattern);
                }
            } else {
                result.uuids.add(UUID.fromString(spart));
            }
        }
        return result;
    }

    /**
     * Need to set transient fields explicitly
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Rebuilds the transient collections from the query. cachedMatchAll comes back null and is
        // computed again on first use.
        JobSelector tmp = parse(query, flags);
        this.namePatterns = tmp.namePatterns;
        this.ids = tmp.ids;
        this.uuids = tmp.uuids;
    }

    /**
     * Sets only bit 1, so name patterns stay active and deactivated jobs can match.
     */
    public static JobSelector ofQuery(final String q, final boolean after) {
        return parse(q, after ? 1 : 0);
    }

    /**
     * A null collection gives an empty query. The order of the entries follows the collection's
     * iteration order.
     */
    public static String joinUuids(final Collection<UUID> uuids) {
        if (uuids == null) {
            return "";
        }
        Collection<String> strIds = new ArrayList<String>(uuids.size());
        for (UUID id : uuids) {
            strIds.add(id.toString());
        }
        return CsvWriter.joinRow(',', strIds.toArray(new String[0]));
    }

    public static String joinIds(final Collection<Integer> ids) {
        if (ids == null) {
            return "";
        }
        Collection<String> strIds = new ArrayList<String>(ids.size());
        for (Integer id : ids) {
            strIds.add(String.valueOf(id));
        }
        return CsvWriter.joinRow(',', strIds.toArray(new String[0]));
    }

    public static String joinIdArray(int... ids) {
        return joinIds(TextUtils2.toIntList(ids));
    }

    public static String joinJobIds(Job[] jobs) {
        return joinIds(JobSelector.idsOf(jobs));
    }

    private final String query;
    private final int flags;
    public transient Collection<Pattern> namePatterns;
    public transient Set<Integer> ids;
    public transient Set<UUID> uuids;

    public transient Boolean cachedMatchAll;

    public JobSelector(final String query, final int flags) {
        this.query = query;
        this.flags = flags;
    }

    /**
     * Flags are OR-ed, so bits can be added but never cleared. Parsing again rebuilds the
     * collections from the query rather than keeping sets that ofIds or ofUuids passed in.
     */
    public JobSelector withFlags(final int addedFlags) {
        return parse(query, addedFlags | flags);
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public boolean isMatchingEnabled() {
        return (flags & 1) != 0;
    }

    @Override
    public boolean isMatchAll() {
        // Double-checked caching under this object's lock. The result is true only with exactly
        // one name pattern whose source is ".*", so exact-only selectors, which have no patterns,
        // give false.
        if (cachedMatchAll == null) {
            synchronized (this) {
                if (cachedMatchAll == null) {
                    cachedMatchAll = this.namePatterns.size() == 1 && ".*".equals(this.namePatterns.iterator().next().pattern());
                }
            }
        }
        return cachedMatchAll;
    }

    public String getQuery() {
        return query;
    }

    public Set<UUID> getUuids() {
        return uuids;
    }

    @Override
    public boolean matches2(final Job job) {
        return matchesCheck(job.getId(), job.getGuid(), job.getFolder(), job.getName(), !job.getDeactivated(), job.getLastCheckResult());
    }

    public Set<Integer> getIds() {
        return ids;
    }

    public boolean isExactOnly() {
        return (flags & 2) != 0;
    }

    @Override
    public boolean matchesCheck(int id, UUID guid, int folderId, String name, boolean enable, Job.CheckResult lastResult) {
        if (!enable && !isMatchingEnabled()) {
            return false;
        }
        if (uuids.contains(guid)) {
            return true;
        }
        if (ids.contains(id)) {
            return true;
        }
        if (!isExactOnly()) {
            if (name == null) {
                return false;
            }
            for (Pattern re : namePatterns) {
                if (re.matcher(name).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "[" + query+ "]";
    }

    public String toJsonString(){
        try {
            return toJson().toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds only flags and query, the same two values fromJsonObject reads back.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("flags", flags);
        result.put("query", query);
        return result;
    }
}
