/*
 * Builds a zip archive of alerts. openArchive sets deflate compression and, when a password is
 * set, AES. exportArchive then writes data.txt, the version texts under versions/ and the icons
 * under icons/, in that order. The data file goes first because writing it fills shared state that
 * later steps read. loadIconHashes fills icons and iconHashes so each alert row can carry an
 * iconHash. The version rows add ids to exportedVersionIds and drop any whose content hash was
 * already seen. Progress runs from 0 to 0.1 for the version rows, 0.1 to under 0.8 for the version
 * texts and 0.8 to 1.0 for the icons.
 */
package app.archive;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.weltevo.filter.StringFilter;
import me.weltevo.jobs.Job;
import me.weltevo.macros.MacroAction;

import app.html.WebSession;

import app.keystore.CryptoUtils;

import app.match.MacroRepository;

import app.net.HtmlEditor;

import app.store.JobListener;
import app.store.Snapshot;
import app.store.JobStore;

import app.util.TextUtils2;
import app.util.Logger2;

import app.filter.FilterStore;

/**
 *  Exports the user's alerts as JSON, together with their versions and icons,
 *  into a zip archive that is encrypted when a password is set.
 */
public class AlertExporter {

    /**
     * Chooses which versions writeDataFile lists. None leaves the versions array empty. Current
     * lists the known version plus the latest one when there are unseen changes. All lists every
     * stored version of each job.
     */
    public enum ExportScope { None, Current, All }

    public final MacroRepository vault;
    public final FilterStore filterStore;
    public final JobListener versionStore;

    /**
     * When null the archive is not encrypted; when set, openArchive uses it as the AES password,
     * so it must be set before exportArchive runs.
     */
    public char[] password;
    /**
     * Cached job list. When null, getJobs loads, filters and sorts it from jobStore and keeps the
     * result here.
     */
    public List<Job> jobs;
    public JobStore jobStore;
    /**
     * Applied only when getJobs loads from jobStore; a list passed to setJobs is used as it is.
     */
    public boolean excludeHidden;
    public File iconDir;

    public ExportScope scope = ExportScope.Current;

    /**
     * zipWriter is used only to set the archive comment. Entries go through zipStream, and
     * zipParams is reused for every entry with its file name replaced.
     */
    public ZipFile zipWriter;
    public ZipOutputStream zipStream;
    public ZipParameters zipParams;

    // icon payloads keyed by the MD5 hash of their content, so that an icon
    // used by several trackers is written only once
    public final Map<String,byte[]> icons = new HashMap<>();

    // a look-up table from trackerId to icon hash.
    public final Map<Integer,String> iconHashes = new HashMap<>();

    // a list of version-IDs that will need to be exported.
    public final Set<Integer> exportedVersionIds = new LinkedHashSet<>();
    // content hashes of the versions written so far
    public final Set<Long> seenHashes = new HashSet<>();

    public AlertExporter(MacroRepository vault, FilterStore filterStore, JobListener versionStore) {
        this.vault = vault;
        this.filterStore = filterStore;
        this.versionStore = versionStore;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }

    /** Sets the directory holding the trackers' custom icons. */
    public void setIconDir(File dir) {
        this.iconDir = dir;
    }

    /** Returns the jobs to export, loading them from the job store if none were set. */
    public List<Job> getJobs() {
        // Returns the cached list when one is set. Otherwise jobStore must be set; the loaded list
        // is filtered in place when excludeHidden is true, sorted by Job's natural order and
        // cached.
        if (jobs != null) {
            return jobs;
        }

        jobs = jobStore.getAllJobs();

        if (excludeHidden) {
            for (Iterator<Job> it = jobs.iterator(); it.hasNext(); ) {
                Job job = it.next();
                if (job.getDeactivated()) {
                    it.remove();
                }
            }
        }

        Collections.sort(jobs);

        return jobs;
    }

    public void setScope(ExportScope scope) {
        this.scope = scope;
    }

    public File exportArchive(File exportDirectory, WebSession.SessionListener progress)
    throws IOException, ZipException {

        File exportLocation = null;

        // mkdirs returns false when the directory already exists, and that result is ignored.
        exportDirectory.mkdirs();

        String fileName = exportFileName();
        exportLocation = new File(exportDirectory, fileName);
        // The returned file is scheduled for deletion when the JVM exits.
        exportLocation.deleteOnExit();

        openArchive(exportLocation);

        try {
            // Icon hashes must be loaded before the data file, because writeAlerts looks them up
            // to add an iconHash field to each alert row.
            if (iconDir != null) {
                loadIconHashes();
            }

            // writeDataFile fills exportedVersionIds, which the next step reads, so it has to run
            // first.
            writeDataFile(progress);

            // write the contents of the versions listed in the data file
            if (!exportedVersionIds.isEmpty()) {
                writeVersions(progress, exportedVersionIds);
            }

            if (iconDir != null) {
                writeIcons(progress);
            }

            zipStream.finish();
        } finally {
            // Closing in finally releases the output file even when writing an entry fails; the
            // exception still reaches the caller.
            zipStream.close();
        }

        String comment = "Exported by the Web Alert app.\r\nThis archive is encrypted with AES-128. You may need a program like WinZip or 7-Zip to access it.";
        // The comment is set through the separate ZipFile handle after the stream has been closed.
        zipWriter.setComment(comment);

        return exportLocation;
    }

    public void openArchive(File file)
    throws IOException, ZipException {
        zipWriter = new ZipFile(file);
        zipStream = new ZipOutputStream(new FileOutputStream(file));

        // deflate at the highest compression level
        zipParams = new ZipParameters();
        zipParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        zipParams.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);

        if (password != null) {
            // AES encryption with a 128-bit key
            zipParams.setEncryptFiles(true);
            zipParams.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            zipParams.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);
            zipParams.setPassword(password);
        }
    }

    /**
     * Reads each job's icon file and stores its bytes in icons under their MD5 hex, then maps the
     * job id to that hash. Two jobs with identical icons therefore share one entry. Jobs without a
     * readable icon are skipped. If MD5 is unavailable, the error is logged and the remaining jobs
     * are not processed.
     */
    public final void loadIconHashes() {
        List<Job> jobs = getJobs();
        for (Job job : jobs) {
            byte[] aes = readIcon(job);
            if (aes == null) continue;

            String md5;
            try {
                md5 = CryptoUtils.md5Hex(aes);
            } catch (NoSuchAlgorithmException e) {
                Logger2.logError(89325253L, "md5", e);
                return;
            }

            icons.put(md5, aes);
            iconHashes.put(job.getId(), md5);
        }
    }

    /**
     * Writes one in-memory entry. setSourceExternalStream tells zip4j the data comes from the
     * stream and not from a file, which is why putNextEntry gets a null file. Because zipParams is
     * shared, the name set here replaces the previous entry's name.
     */
    public void writeEntry(String path, byte[] aes)
            throws IOException, ZipException {
        zipParams.setFileNameInZip(path);
        zipParams.setSourceExternalStream(true);
        zipStream.putNextEntry(null, zipParams);
        zipStream.write(aes);
        zipStream.closeEntry();
    }

    public void writeTextEntry(String path, String text)
    throws IOException, ZipException {
        // Text entries are always stored as UTF-8 bytes.
        byte[] aes = text.getBytes("UTF-8");
        writeEntry(path, aes);
    }

    /**
     * Returns the bytes of tracker_<id>.png in iconDir, or null when the file can't be opened or
     * read; loadIconHashes treats null as no icon.
     */
    public final byte[] readIcon(Job job) {
        int id = job.getId();
        File customFile = new File(iconDir, "tracker_" + id + ".png");
        try {
            InputStream input = new FileInputStream(customFile);
            return TextUtils2.readAllBytes(input, (int) customFile.length());
        } catch (IOException e) {
            return null;
        }
    }

    public final void writeIcons(WebSession.SessionListener progress)
    throws IOException, ZipException {

        int iconCount = icons.size();
        int written = 0;

        // Each distinct icon content is written once, as icons/<md5 hex>.png, matching the
        // iconHash stored in the alert rows.
        for (Map.Entry<String,byte[]> entry : icons.entrySet()) {
            written++;

            String hash = entry.getKey();
            byte[] aes = entry.getValue();

            StringBuilder buf = new StringBuilder();
            buf.append("icons/");
            buf.append(hash);
            buf.append(".png");
            String path = buf.toString();

            writeEntry(path, aes);

            // Icons fill the progress range above 0.8: with 4 icons the steps are about 0.85, 0.9,
            // 0.95 and 1.0.
            double done = written * 0.2 / iconCount + 0.7999999999999999;
            if (progress != null) progress.onProgress(done);
        }
    }

    /** Writes the data file to the stream. */
    public void writeDataFile(WebSession.SessionListener progress)
    throws IOException, ZipException {
        System.out.println("STARTED EXPORT");

        // The whole JSON document is built in memory and then written as one data.txt entry; 100
        // KiB is only the initial buffer capacity.
        StringWriter out = new StringWriter(100 * 1024);
        out.write("{\r\n");
        out.write("\"version\": 1,\r\n");
        out.write("\"min-version\": 1,\r\n");
        out.write("\"time\": " + System.currentTimeMillis() + ",\r\n");
        out.write("\"alerts\": [");

        List<Job> jobs = getJobs();
        // Alerts and versions are written from the same job list, so both sections cover the same
        // jobs.
        writeAlerts(out, jobs);

        out.write("],\r\n");
        out.write("\"versions\": [");

        // Writing the version rows also records which version texts writeVersions will add later.
        switch (scope) {
            case None:
                break;

            case Current:
                writeCurrentVersions(out, jobs, progress);
                break;

            case All:
                writeAllVersions(out, jobs, progress);
                break;
        }

        out.write("]\r\n");
        out.write("}");
        out.flush();

        String text = out.toString();
        writeTextEntry("data.txt", text);
    }

    /**
     * Adds at most two rows per job: the known version and, when the job has unseen changes, the
     * latest version if it differs from the known one. Ids go into exportedVersionIds before
     * writeVersionJson runs, because versionToJson removes an id again when its content was
     * already seen.
     */
    public final void writeCurrentVersions(Writer out, List<Job> jobs,
                                      WebSession.SessionListener progress)
    throws IOException {

        int jobTotal = jobs.size();
        int jobCounter = 0;

        boolean first = true;

        for (Job job : jobs) {
            jobCounter++;

            // Exports the known version of the job
            int knownId = job.getKnownVersionId();
            // A negative known id means the job has no known version, so that part is skipped.
            if (knownId >= 0) {
                Snapshot version = versionStore.loadVersion(knownId);
                // The id is recorded only for a loaded version; writeVersionJson writes no row for
                // null.
                if (version != null) exportedVersionIds.add(knownId);
                first = writeVersionJson(out, first, version);
            }

            // If there are unseen changes, then also export the latest version.
            if (job.getUnseenChanges() > 0) {
                int jobId = job.getId();
                Snapshot latestVersion = versionStore.loadLatestForJob(jobId);
                if (latestVersion != null) {
                    if (latestVersion.getId() != knownId) {
                        exportedVersionIds.add(latestVersion.getId());
                        first = writeVersionJson(out, first, latestVersion);
                    }
                }
            }

            // Progress covers 0 to 0.1 here: with 5 jobs the third job reports 3 * 0.1 / 5 = 0.06.
            double done = (double) jobCounter * 0.1 / jobTotal;
            if (progress != null) progress.onProgress(done);
        }
    }

    public final void writeAllVersions(Writer out, List<Job> jobs,
                                  WebSession.SessionListener progress)
    throws IOException {

        // jobTotal is a double so the progress divisions below are not integer divisions.
        double jobTotal = jobs.size();
        int jobCounter = 0;

        boolean first = true;

        for (Job job : jobs) {
            int versionCounter = 0;

            List<Integer> versionIds;
            {
                int jobId = job.getId();
                versionIds = versionStore.listVersionIds(jobId);
            }
            int versionCount = versionIds.size();
            for (Integer versionId : versionIds) {
                versionCounter++;

                Snapshot version = versionStore.loadVersion(versionId);
                exportedVersionIds.add(version.getId());
                first = writeVersionJson(out, first, version);

                // jobCounter counts finished jobs, so each job starts at its share of 0.1 and adds
                // the fraction of its versions done. With 2 jobs, the third of 4 versions of the
                // second job gives 0.05 + 3 / 4 / 2 * 0.1 = 0.0875. A job with no versions never
                // enters this loop, so versionCount is never zero here.
                double jobPct = jobCounter / jobTotal * 0.1;
                double versionWeight = jobPct + (double) versionCounter / versionCount / jobTotal * 0.1;
                if (progress != null) progress.onProgress(versionWeight);
            }

            jobCounter++;
        }
    }

    /** Writes the version as the next row and returns whether the next row is still the first one. */
    public final boolean writeVersionJson(Writer out, boolean first, Snapshot version)
    throws IOException {

        // A null version writes nothing and leaves the flag unchanged, so the comma separator
        // stays correct for the next row.
        if (version != null) {
            if (first) {
                first = false;
            } else {
                out.write(",\r\n");
            }
            try {
                JSONObject json = versionToJson(version);
                out.write(json.toString());
            } catch (JSONException e) {
                // JSONException is rethrown as IOException that carries only its message.
                throw new IOException(e.getMessage());
            }
        }

        return first;
    }

    public final void writeAlerts(Writer out, List<Job> jobs)
    throws IOException {

        boolean first = true;
        
        // Rows are joined with commas inside the alerts array that writeDataFile opened.
        for (Job job : jobs) {
            if (first) {
                first = false;
            } else {
                out.write(",\r\n");
            }

            List<StringFilter> filters = filterStore.loadFilters(job.getId());

            List<MacroAction> macros;
            try {
                macros = vault.loadMacros(job.getId());
            } catch (MacroRepository.MacroException e) {
                // A failure to load one job's macros aborts the whole export; the original
                // exception is not attached.
                throw new IOException("master pw required");
            }

            try {
                JSONObject json = jobToJson(job, macros, filters);

                // refer to the job's icon by the hash of its content
                String md5 = iconHashes.get(job.getId());
                if (md5 != null) {
                    json.put("iconHash", md5);
                }

                out.write(json.toString());
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Builds one alert object. Optional fields are omitted when they hold a sentinel: -1 for
     * folder, frequencies and minimum change, a negative known version id, non-positive time
     * values, and null or blank strings. Null macro or filter lists leave out their arrays, while
     * empty lists give empty arrays. lastCheckResult is stored as its enum ordinal, and flags
     * comes from Job.encodeFlags.
     */
    public static JSONObject jobToJson(Job job, List<MacroAction> macros,
                                        List<StringFilter> filters)
    throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", job.getId());
        json.put("guid", job.getGuid().toString());
        json.put("name", job.getName());
        if (job.getFolder() != -1) {
            json.put("folder", job.getFolder());
        }
        json.put("ordinal", job.getOrdinal());
        if (job.getKnownVersionId() >= 0) {
            json.put("knownVersionId", job.getKnownVersionId());
        }
        json.put("address", job.getAddress());
        json.put("css", job.getCss());
        if (job.getLastActivityTime() > 0) {
            json.put("lastSuccessfulCheckTime", job.getLastSuccessfulCheckTime());
        }
        if (job.getLastFailureTime() > 0) {
            json.put("lastFailureTime", job.getLastFailureTime());
        }
        if (job.getLastModified() > 0) {
            json.put("lastModified", job.getLastModified());
        }
        if (job.getTimeCreated() > 0) {
            json.put("timeCreated", job.getTimeCreated());
        }
        if (job.getLastCheckResult() != null) {
            json.put("lastCheckResult", job.getLastCheckResult().ordinal());
        }
        json.put("repetition", job.getRepetition());
        if (job.getFrequencyWifi() != -1) {
            json.put("frequencyWifi", job.getFrequencyWifi());
        }
        if (job.getFrequencyMobile() != -1) {
            json.put("frequencyMobile", job.getFrequencyMobile());
        }
        json.put("unseenChanges", job.getUnseenChanges());
        if (job.getMinimumChange() != -1) {
            json.put("minimumChange", job.getMinimumChange());
        }
        putIfNotBlank(json, "whitelist", job.getWhitelist());
        putIfNotBlank(json, "blacklist", job.getBlacklist());
        putIfNotBlank(json, "numberMatching", job.getNumberMatching());
        putIfNotNull(json, "userAgent", job.getUserAgent());
        if (job.getTimePeriod().isTimeEnabled()) {
            json.put("timePeriod", job.getTimePeriod().describe());
        }
        if (macros != null) {
            JSONArray jsonArray = macrosToJson(macros);
            json.put("macros", jsonArray);
        }
        if (filters != null) {
            JSONArray jsonArray = filtersToJson(filters);
            json.put("filters", jsonArray);
        }

        long flags = Job.encodeFlags(job);
        json.put("flags", flags);

        return json;
    }

    public static JSONArray macrosToJson(List<MacroAction> macros)
    throws JSONException {
        JSONArray array = new JSONArray();
        for (MacroAction entry : macros) {
            array.put(macroToJson(entry));
        }
        return array;
    }

    /**
     * The macro type is stored as its enum ordinal, so reordering that enum changes the exported
     * values. Null string fields are omitted.
     */
    public static JSONObject macroToJson(MacroAction macro)
    throws JSONException {
        JSONObject json = new JSONObject();

        int type = macro.getType().ordinal();
        json.put("type", type);

        putIfNotNull(json, "originUrl", macro.getOriginUrl());
        putIfNotNull(json, "css", macro.getCss());
        putIfNotNull(json, "target", macro.getTarget());
        putIfNotNull(json, "data", macro.getData());

        return json;
    }

    public static JSONArray filtersToJson(List<StringFilter> filters)
    throws JSONException {
        JSONArray array = new JSONArray();

        // Each filter becomes pattern, type and flags. The pattern is the uncompiled source text,
        // and a filter type with ordinal 2 is written as 12.
        for (StringFilter filter : filters) {
            String pattern = filter.getUncompiledPattern();
            // filter types are written with an offset of 10
            int type = filter.getFilterType().ordinal() + 10;
            int flags = filter.getFilterSettings().getFlags();

            JSONObject json = new JSONObject();
            json.put("pattern", pattern);
            json.put("type", type);
            json.put("flags", flags);

            array.put(json);
        }

        return array;
    }

    /** Name of the multi-alert export file. */
    public static String exportFileName() {
        // Names the archive export_<timestamp>.webalerts, using the shared ArchiveExporter
        // timestamp.
        String timestamp = ArchiveExporter.timestamp();
        return "export_" + timestamp + ".webalerts";
    }

    public JSONObject versionToJson(Snapshot version)
    throws JSONException {
        // The MD5 of the UTF-8 text is used twice. Its hex form goes into the row as md5 and names
        // the versions/ entry. Its first eight bytes, read as a long, are the key for seenHashes.
        String source = version.getText();
        long md5;
        String hex;
        try {
            byte[] bytes = CryptoUtils.md5(source.getBytes("UTF-8"));
            md5 = bytesToLong(bytes);
            hex = CryptoUtils.toHex(bytes);
        } catch (Exception e) {
            // Hashing failures are rethrown unchecked, which aborts the export.
            throw new RuntimeException(e);
        }

        JSONObject json = new JSONObject();
        json.put("vid", version.getId());
        json.put("alert", version.getJobId());
        json.put("time", version.getTime());
        json.put("md5", hex);

        // the content of a version already seen is not written again
        if (!seenHashes.add(md5)) {
            // Removing the id makes writeVersions skip this version's text. The row still carries
            // its md5, and the text for that hash is written once, for the first version that had
            // it.
            exportedVersionIds.remove(version.getId());
        }

        return json;
    }

    /** Reads the first eight bytes as a long. */
    public static long bytesToLong(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.allocate(Long.BYTES);
        buf.put(bytes, 0, Long.BYTES);
        buf.flip();
        return buf.getLong();
    }

    public static void putIfNotNull(JSONObject json, String name, String value)
    throws JSONException {
        if (value != null) {
            json.put(name, value);
        }
    }

    /**
     * A whitespace-only value is skipped, but a kept value is stored untrimmed.
     */
    public static void putIfNotBlank(JSONObject json, String name, String value)
    throws JSONException {
        if (value != null && value.trim().length() > 0) {
            json.put(name, value);
        }
    }

    /**
     * Loads each listed version and writes its text as versions/<md5 hex>.txt. When the version
     * has change data, that data is also written as versions/<md5 hex>.json. The hash is computed
     * the same way as the md5 field in data.txt, which links the rows to these entries.
     */
    public void writeVersions(WebSession.SessionListener progress,
                               Set<Integer> versionIds)
            throws IOException, ZipException {

        int nthVersion = 0;
        int versionCount = versionIds.size();
        StringBuilder path = new StringBuilder(64);

        for (Integer versionId : versionIds) {
            Snapshot version = versionStore.loadVersion(versionId);
            String versionText = version.getText();

            String hash;
            try {
                byte[] chars = versionText.getBytes("UTF-8");
                hash = CryptoUtils.md5Hex(chars);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            path.setLength(0);
            path.append("versions/");
            path.append(hash);
            path.append(".txt");
            writeTextEntry(path.toString(), version.getText());

            HtmlEditor changes = version.getJson();
            if (changes != null) {
                try {
                    JSONObject json = changes.toJsonObject();
                    path.replace(path.length() - 3, path.length(), "json");
                    writeTextEntry(path.toString(), json.toString());
                } catch (Exception e) {
                    // A failed conversion of the change data is only logged; the text entry
                    // already written stays in the archive.
                    Logger2.logError(202211171929L, "version.json", e);
                }
            }

            // data files get about 70% (min 0.1, max 0.8)
            double done = (double) nthVersion / versionCount * 0.7 + 0.1;
            if (progress != null) progress.onProgress(done);

            // nthVersion is incremented after reporting, so with 4 versions the steps are 0.1,
            // 0.275, 0.45 and 0.625.
            nthVersion++;
        }
    }
}
