/*
 * Imports alerts from a zip archive whose encrypted "data.txt" JSON entry describes the alerts and
 * their versions, with version texts under "versions/" and icons under "icons/". The expected
 * sequence is construct, check isValid/isLocked and unlock if needed, then load (parseData before
 * loadIcons), matchExistingJobs, computeNewJobs and finally applyNewJobs. Parsing fills maps keyed
 * by the archive's own alert id, and processJob later reads them by that id to write jobs, macros,
 * filters, versions and icons into the given stores. Jobs that match a stored job by GUID are
 * merged rather than inserted.
 */
package app.archive;

import app.store.JobStore;
import app.store.JobListener;
import app.store.IconStore;
import app.store.JobProvider;
import app.store.Snapshot;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.html.WebSession;
import app.match.MacroRepository;
import app.net.HtmlEditor;
import app.util.Logger2;
import app.util.TextUtils2;

import app.filter.FilterStore;

import me.weltevo.filter.FilterFactory2;
import me.weltevo.filter.StringFilter;
import me.weltevo.jobs.Job;
import me.weltevo.macros.MacroAction;
import me.weltevo.scheduler.TimePeriod;

public class AlertArchive {

    /**
     * Opened in the constructor; every entry read goes through openEntry, and unlock sets the
     * password on this handle.
     */
    public ZipFile archiveFile;

    /**
     * These three values are set only by parseData, from the "version", "min-version" and "time"
     * keys.
     */
    public int version;
    public int minVersion;
    public long savedAt;

    /**
     * Maps an archive alert id to its icon hash; icons maps each distinct hash to the PNG bytes
     * read by loadIcons.
     */
    public Map<Integer, String> iconHashes;
    public Map<String, byte[]> icons;

    public List<Job> jobs;

    /**
     * All three maps are keyed by the "id" from the archive JSON, not by the store id a job gets
     * on insert.
     */
    public final Map<Integer, List<VersionRecord>> versionsByAlert = new HashMap<>();
    public final Map<Integer, List<MacroAction>> macrosByAlert = new HashMap<>();
    public final Map<Integer, List<StringFilter>> filtersByAlert = new HashMap<>();

    /**
     * Archive jobs with no entry in existingJobs, so matchExistingJobs must run before
     * computeNewJobs.
     */
    public Set<Job> newJobs;

    public Map<Job, Job> existingJobs;
    public JobStore store;
    public JobListener versionStore;
    /**
     * Set only after unlock's setPassword call returns without throwing.
     */
    public boolean unlocked;

    /**
     * A ZipException is rethrown as IOException with the same message, so callers handle a single
     * exception type.
     */
    public AlertArchive(File file) throws IOException {
        this.iconHashes = new HashMap<>();
        this.icons = new HashMap<>();

        try {
            archiveFile = new ZipFile(file);
        } catch (ZipException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Each element must be an object; a bad element throws JSONException and no partial list is
     * returned.
     */
    public static List<StringFilter> parseFilters(JSONArray json) throws JSONException {
        List<StringFilter> filters = new ArrayList<>();
        int count = json.length();
        for(int i = 0; i < count; i++)
            filters.add(parseFilter(json.getJSONObject(i)));
        return filters;
    }

    /**
     * Unlike parseFilters, entries with an unknown type are dropped: three entries, one of them
     * with a type past the enum, give a list of two.
     */
    public static List<MacroAction> parseMacros(JSONArray json) throws JSONException {
        List<MacroAction> macros = new ArrayList<>();
        int count = json.length();
        for(int i = 0; i < count; i++) {
            MacroAction macro = parseMacro(json.getJSONObject(i));
            if (macro != null)
                macros.add(macro);
        }
        return macros;
    }

    /**
     * Keys "type", "pattern" and "flags" are required; a missing one throws JSONException.
     */
    public static StringFilter parseFilter(JSONObject json) throws JSONException {
        String pattern = json.getString("pattern");
        return FilterFactory2.createFromCode(
                        json.getInt("type"),
                        pattern,
                        json.getInt("flags"));
    }

    /**
     * Of the keys read here, only "id" and "flags" are required; every other field keeps the Job
     * default when its key is absent.
     */
    public static Job parseJob(JSONObject data, long importTime) throws JSONException {
        int id = data.getInt("id");
        String address = data.optString("address", null);
        String css = data.optString("css", null);
        Job job = new Job(id, address, css);

        if (data.has("guid"))
            job.setGuid(UUID.fromString(data.getString("guid")));

        job.setName(data.has("name")
                ? data.getString("name")
                : "");

        if (data.has("folder")) {
            // the folder is not imported
        }

        if (data.has("ordinal"))
            job.setOrdinal(data.getInt("ordinal"));

        if (data.has("knownVersionId"))
            job.setKnownVersionId(data.getInt("knownVersionId"));

        if (data.has("lastSuccessfulCheckTime"))
            job.setLastSuccessfulCheckTime(data.getLong("lastSuccessfulCheckTime"));

        if (data.has("lastFailureTime"))
            job.setLastFailureTime(data.getLong("lastFailureTime"));

        if (data.has("lastModified"))
            job.setLastModified(data.getLong("lastModified"));

        if (data.has("timeCreated")) {
            long timeCreated = data.getLong("timeCreated");
            // Caps the creation time at importTime: a stored 2000 with importTime 1500 becomes
            // 1500, so no job is created after its import.
            job.setTimeCreated(Math.min(importTime, timeCreated));
        } else
            job.setTimeCreated(importTime);

        Job.CheckResult lastCheckResult = Job.CheckResult.New;
        if (data.has("lastCheckResult")) {
            int resultId = data.getInt("lastCheckResult");
            // The number is used as an ordinal index into the CheckResult enum.
            lastCheckResult = Job.CheckResult.values()[resultId];
        }
        job.setLastCheckResult(lastCheckResult);

        if (data.has("repetition"))
            job.setRepetition(data.getInt("repetition"));

        if (data.has("frequencyWifi"))
            job.setFrequencyWifi(data.getInt("frequencyWifi"));

        if (data.has("frequencyMobile"))
            job.setFrequencyMobile(data.getInt("frequencyMobile"));

        if (data.has("unseenChanges")) {
            int unseen = data.getInt("unseenChanges");
            job.setUnseenChanges(unseen);
        }

        if (data.has("minimumChange")) {
            double minChange = data.getDouble("minimumChange");
            // Zero or negative values are ignored and leave the Job's own default.
            if (minChange > 0)
                job.setMinimumChange(minChange);
        }

        job.setWhitelist(data.optString("whitelist", null));
        job.setBlacklist(data.optString("blacklist", null));
        job.setNumberMatching(data.optString("numberMatching", null));

        job.setUserAgent(data.optString("userAgent", null));

        if (data.has("timePeriod"))
            job.setTimePeriod(TimePeriod.parse(data.getString("timePeriod")));

        Job.applyFlags(job, data.getLong("flags"));

        return job;
    }

    /**
     * Returns null, rather than throwing, when the type number is at or past the count of
     * MacroAction.Type values.
     */
    public static MacroAction parseMacro(JSONObject json) throws JSONException {
        int type = json.getInt("type");
        if (type >= MacroAction.Type.values().length)
            return null;
        MacroAction.Type macroType = MacroAction.Type.values()[type];

        String target = json.optString("target", null);
        MacroAction macro = new MacroAction(macroType, target);

        String originUrl = json.optString("originUrl", null);
        String css = json.optString("css", null);
        String data = json.optString("data", null);
        macro.setOriginUrl(originUrl);
        macro.setCss(css);
        macro.setData(data);
        return macro;
    }

    /**
     * Locked means the password has not been set and hasDataFile reports data.txt as encrypted.
     */
    public boolean isLocked() throws IOException {
        return !unlocked && hasDataFile();
    }

    public void computeNewJobs() {
        newJobs = new HashSet<>();
        for(Job job : jobs) {
            if (!existingJobs.containsKey(job))
                newJobs.add(job);
        }
    }

    @SuppressWarnings("unused")
    public void close() {
    }

    /**
     * Sets unlocked only when archiveFile.setPassword returns without throwing.
     */
    public void unlock(char[] password) throws IOException {
        try {
            archiveFile.setPassword(password);
        } catch (ZipException e) {
            throw new IOException(e.getMessage(), e);
        }
        unlocked = true;
    }

    /**
     * Keeps the stores in fields for mergeWithExisting and applyVersions, then gives each new job
     * an equal slice of progress: with 4 jobs incr is 0.25 and the third job (i = 2) starts at
     * 0.5. Returns the number of jobs processed.
     */
    public int applyNewJobs(JobStore jobStore, JobListener versionStore,
            MacroRepository macroRepo, FilterStore filterRepo, IconStore iconStore,
            WebSession.SessionListener listener) {
        this.store = jobStore;
        this.versionStore = versionStore;

        // keep the archive order of the new jobs
        List<Job> jobs = new ArrayList<>(this.jobs);
        // retainAll keeps the list order while filtering to the jobs in the newJobs set.
        jobs.retainAll(newJobs);

        // A double, so that i / total below is a fraction rather than integer division.
        double total = jobs.size();
        double incr = 1 / total;

        int i = 0;
        for (Job job : jobs) {
            processJob(job, macroRepo, filterRepo, iconStore, listener, i / total, incr);
            i++;
        }
        return i;
    }

    /**
     * Does nothing when the alert has no icon hash or the hash has no loaded bytes.
     */
    public final void applyIcon(Job job, IconStore iconStore, int alertId) {
        String iconHash = iconHashes.get(alertId);
        if (iconHash != null) {
            byte[] iconBmp = icons.get(iconHash);
            if (iconBmp != null)
                iconStore.saveIcon(job, iconBmp);
        }
    }

    /**
     * Returns the stored match, or null after inserting the job as new. A matched job takes the
     * stored id, known version id and ordinal, and keeps the later of each timestamp pair. Macros
     * and filters are replaced only when the archive had that key; an empty list still deletes the
     * stored ones.
     */
    public final Job mergeWithExisting(Job job, MacroRepository macroRepo, FilterStore filterRepo, int alertId) {
        List<MacroAction> macros = macrosByAlert.get(alertId);
        List<StringFilter> filters = filtersByAlert.get(alertId);
        Job existingJob = existingJobs.get(job);
        boolean existing = existingJob != null;

        int id;

        if (existing) {
            id = existingJob.getId();
            job.setId(id);
            job.setKnownVersionId(existingJob.getKnownVersionId());
            job.setOrdinal(existingJob.getOrdinal());

            // When the stored job was active more recently, its check result and repetition win
            // over the archive's.
            if (job.getLastActivityTime() < existingJob.getLastActivityTime()) {
                job.setLastCheckResult(existingJob.getLastCheckResult());
                job.setRepetition(existingJob.getRepetition());
            }

            if (job.getLastSuccessfulCheckTime() < existingJob.getLastSuccessfulCheckTime())
                job.setLastSuccessfulCheckTime(existingJob.getLastSuccessfulCheckTime());

            if (job.getLastFailureTime() < existingJob.getLastFailureTime())
                job.setLastFailureTime(existingJob.getLastFailureTime());

            store.updateJob(job);

        } else {
            // insert without version and ordinal references, then restore the known version id
            int refDummyId = job.getKnownVersionId();
            job.setKnownVersionId(-1);
            job.setOrdinal(-1);
            store.insertJob(job);
            id = job.getId();

            // Restored so that applyVersions can compare it with each record's archive vid and
            // remap it to the new store version id.
            job.setKnownVersionId(refDummyId);
        }

        if (macros != null) {
            if (existing)
                macroRepo.deleteMacros(id);
            macroRepo.saveMacros(id, macros);
        }

        if (filters != null) {
            if (existing)
                filterRepo.deleteFilters(id);
            filterRepo.insertFilters(id, filters);
        }

        return existingJob;
    }

    /**
     * The archive alert id is read before merging because insertJob and setId change the job's id,
     * while every map lookup needs the archive id. For a matched job, the stored Job instance is
     * used for the rest.
     */
    public final void processJob(
            Job job_, MacroRepository macroRepo, FilterStore filterRepo,
            IconStore iconStore, WebSession.SessionListener listener, double progress, double incr) {
        int alertId = job_.getId();
        Job job = mergeWithExisting(job_, macroRepo, filterRepo, alertId);
        boolean existing = job != null;
        if (!existing)
            job = job_;

        applyVersions(job, alertId, existing, listener, progress, incr);
        applyIcon(job, iconStore, alertId);

        // Reports the end of this job's progress slice.
        listener.onProgress(progress + incr);
    }

    /**
     * Reads each version's text from "versions/<md5>.txt" and an optional HTML JSON from
     * "versions/<md5>.json". A missing text is skipped, and a missing or broken JSON just leaves
     * html null. New jobs get inserted versions, and their known version id is remapped from the
     * archive vid to the store id. Existing jobs get saved versions and a recomputed unseen count.
     */
    public final void applyVersions(Job job, int alertId, boolean existing,
            WebSession.SessionListener listener, double progress, double incr) {
        List<VersionRecord> versions = versionsByAlert.get(alertId);
        if (versions == null)
            return;

        Snapshot latestVersion = null;

        boolean latestVersionFound = false;
        boolean loggedError = false;
        double total = versions.size();
        int i = 0;
        for (VersionRecord version : versions) {
            i++;
            String filename = "versions/" + version.md5 + ".txt";
            String htmlFilename = "versions/" + version.md5 + ".json";

            String data;
            try {
                data = readText(filename);
            } catch (IOException ex) {
                // Only the first missing text per job is logged, so a large archive with no
                // version files logs once.
                if (!loggedError) {
                    Logger2.logError(8952323489L, "version not found", ex);
                    loggedError = true;
                }
                continue;
            }

            HtmlEditor html = null;
            try {
                html = HtmlEditor.fromJson(new JSONObject(readText(htmlFilename)));
            } catch (Exception ignored) {
            }

            Snapshot removedVersion = new Snapshot(version.time, data);
            removedVersion.setJobId(job.getId());
            if (html != null)
                removedVersion.setJson(html);

            if (!existing)
                versionStore.insertVersion(job, removedVersion);
            else
                versionStore.saveVersion(job, removedVersion);

            // Tracks the newest version by time, used as a fallback when no record matches the
            // known version id.
            if (latestVersion == null || latestVersion.getTime() < removedVersion.getTime())
                latestVersion = removedVersion;

            if (!existing && version.vid == job.getKnownVersionId()) {
                job.setKnownVersionId(removedVersion.getId());
                store.updateJob(job);
                latestVersionFound = true;
            }

            // Progress within this job's slice: with progress 0.5, incr 0.25 and the second of
            // four versions, 0.5 + 0.5 * 0.25 = 0.625.
            listener.onProgress(progress + (i / total) * incr);
        }

        // No record matched the archive's known version id, so the newest imported version is used
        // as the known version instead.
        if (!existing && !latestVersionFound && latestVersion != null) {
            Logger2.logError(28925243234L, "no most recent version found: " + job.getKnownVersionId(), null);
            job.setKnownVersionId(latestVersion.getId());
        } else if (existing) {
            int latestVersionId = job.getKnownVersionId();
            // With no known version (-1), every stored version of the job counts as unseen.
            int unseen = latestVersionId != -1
                    ? versionStore.countNewer(latestVersionId)
                    : versionStore.listVersionIds(job.getId()).size();
            job.setUnseenChanges(unseen);
        } else
            return;

        store.updateJob(job);
    }

    /**
     * Matches by GUID string; the map key is the archive Job and the value is the stored one.
     */
    public void matchExistingJobs(JobProvider jobDb) {
        this.existingJobs = new HashMap<>();
        for(Job job : jobs) {
            Job existingJob = jobDb.findJobByUuid(job.getGuid().toString());
            if (existingJob != null)
                existingJobs.put(job, existingJob);
        }
    }

    /**
     * Reads the whole entry as a string through TextUtils2; a missing entry or a wrong password
     * surfaces as IOException.
     */
    public final String readText(String name) throws IOException {
        InputStream stream = openEntry(name);
        return TextUtils2.readString(stream);
    }

    /**
     * sizeBound is passed to TextUtils2.readAllBytes along with the entry stream.
     */
    public final byte[] readBytes(String name, int sizeBound) throws IOException {
        InputStream stream = openEntry(name);
        return TextUtils2.readAllBytes(stream, sizeBound);
    }

    public final InputStream openEntry(String name) throws IOException {
        try {
            FileHeader file = archiveFile.getFileHeader(name);
            return archiveFile.getInputStream(file);
        } catch (ZipException e) {
            // keeps the message, which names a wrong password
            throw new IOException(e.getMessage(), e);
        }
    }

    public Map<String, byte[]> getIcons() {
        return icons;
    }

    public Map<Integer, String> getIconHashes() {
        return iconHashes;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public Set<Job> getNewJobs() {
        return newJobs;
    }

    public long getTime() {
        return savedAt;
    }

    /**
     * Reports whether the "data.txt" entry is encrypted, which isLocked uses to decide if a
     * password is needed.
     */
    public boolean hasDataFile() throws IOException {
        try {
            FileHeader file = archiveFile.getFileHeader("data.txt");
            return file.isEncrypted();
        } catch (ZipException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Any exception is logged and treated as an invalid archive, so this never throws.
     */
    public boolean isValid() {
        try {
            return archiveFile.isValidZipFile()
                    && archiveFile.getFileHeader("data.txt") != null;
        } catch (Exception ex) {
            Logger2.logError(201902211502L, "import-isvalid", ex);
            return false;
        }
    }

    /**
     * Requires the keys "version", "min-version", "time", "alerts" and "versions". Each alert gets
     * importTime plus its index, so the third alert gets importTime + 2, and default creation
     * times keep archive order.
     */
    public final void parseData(String data) throws JSONException {
        JSONObject o = new JSONObject(data);
        this.version = o.getInt("version");
        this.minVersion = o.getInt("min-version");
        this.savedAt = o.getLong("time");

        this.jobs = new ArrayList<>();
        JSONArray jobsData = o.getJSONArray("alerts");
        long importTime = System.currentTimeMillis();
        for (int i = 0; i < jobsData.length(); i++) {
            JSONObject alert_ = jobsData.getJSONObject(i);

            Job alert = parseJob(alert_, importTime + i);
            int alertId = alert.getId();

            if (alert_.has("iconHash"))
                iconHashes.put(alertId, alert_.getString("iconHash"));

            if (alert_.has("macros")) {
                List<MacroAction> macros = parseMacros(alert_.getJSONArray("macros"));
                macrosByAlert.put(alertId, macros);
            }

            if (alert_.has("filters")) {
                List<StringFilter> filters = parseFilters(alert_.getJSONArray("filters"));
                filtersByAlert.put(alertId, filters);
            }

            jobs.add(alert);
        }

        // Version records are grouped by their "alert" id, in archive order, for applyVersions.
        JSONArray versions = o.getJSONArray("versions");
        for (int i = 0; i < versions.length(); i++) {
            JSONObject record_ = versions.getJSONObject(i);
            VersionRecord record = new VersionRecord();
            record.vid = record_.getInt("vid");
            record.time = record_.getLong("time");
            record.md5 = record_.getString("md5");

            int alertId = record_.getInt("alert");
            List<VersionRecord> versionList = versionsByAlert.get(alertId);
            if (versionList == null) {
                versionList = new ArrayList<>(4);
                versionsByAlert.put(alertId, versionList);
            }
            versionList.add(record);
        }
    }

    /**
     * parseData must come first because loadIcons reads the icon hashes it fills.
     */
    public void load() throws IOException, JSONException {
        String data = readText("data.txt");
        parseData(data);
        loadIcons();
    }

    /**
     * Reads each distinct hash once, so icons ends up with one entry per hash even when several
     * alerts share an icon.
     */
    public final void loadIcons() throws IOException {
        // deduplicate in case two or more alerts use the same icon
        Set<String> uniqueHashes = new HashSet<>(iconHashes.values());

        for (String hash : uniqueHashes) {
            String iconFilename = "icons/" + hash + ".png";
            // The bound is 30 * 1024 = 30720 bytes.
            byte[] iconBmp = readBytes(iconFilename, 30 * 1024);
            icons.put(hash, iconBmp);
        }
    }

    /**
     * vid is the archive's version id, compared against the job's known version id; md5 names the
     * version's entries.
     */
    public static class VersionRecord {
        public int vid;
        public long time;
        public String md5;
    }

}
