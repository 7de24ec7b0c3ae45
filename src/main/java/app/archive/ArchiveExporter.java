/*
 * Exports every stored version of one job as a new zip file in the given directory, writing one
 * UTF-8 text entry per version. Each entry is named by the zero-padded version id and stamped with
 * that version's time. The static helpers build the file name from the job name and the current
 * minute.
 */
package app.archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.html.WebSession;
import app.util.StringUtils;
import app.util.TextUtils2;

import app.store.JobListener;
import app.store.Snapshot;

import me.weltevo.diff.PageDiffTracker;
import me.weltevo.jobs.Job;

public class ArchiveExporter {

    /**
     * Pads with leading zeros and never truncates: 7 with width 3 gives "007", and 12345 with
     * width 4 stays "12345".
     */
    public static void appendPadded(int number, int width, StringBuilder builder) {
        String number_ = String.valueOf(number);
        int padding = Math.max(0, width - number_.length());
        for (int i = 0; i < padding; i++)
            builder.append("0");
        builder.append(number_);
    }

    /**
     * Dots become hyphens, then everything except letters, digits, underscore and hyphen is
     * dropped before truncating to 15: "my.site (v2)" becomes "my-sitev2".
     */
    public static String makeSafeName(String name) {
        name = name.replace('.', '-');
        name = name.replaceAll("[^_A-Za-z0-9\\-]", "");
        return StringUtils.truncate(name, 15);
    }

    /**
     * Minute precision; the US locale keeps the digits ASCII.
     */
    public static String timestamp() {
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);
        return timeFormat.format(new Date());
    }

    /**
     * Counts characters of the decimal string, so a minus sign counts as well.
     */
    public static int digitCount(int number) {
        String string = String.valueOf(number);
        return string.length();
    }

    public File exportZip(
            Job job, JobListener store,
            File zipDir, WebSession.SessionListener listener
    ) throws IOException, PageDiffTracker.NoVersionsException {
        List<Integer> versionIds = store.listVersionIds(job.getId());

        if (versionIds.size() <= 0)
            throw new PageDiffTracker.NoVersionsException();

        // The digit count comes from the last id in the list and is capped at 4; with a last id of
        // 57, id 5 is written as "05.txt".
        int maxIdLength = digitCount(versionIds.get(versionIds.size() - 1));
        int padding = Math.min(maxIdLength, 4);
        int total = versionIds.size();

        zipDir.mkdirs();

        StringBuilder archiveName = new StringBuilder(32)
                .append("weltevo_")
                .append(makeSafeName(job.getName()))
                .append("_")
                .append(timestamp())
                .append(".zip");
        File archive = new File(zipDir, archiveName.toString());
        // The exported file is removed when the JVM exits normally.
        archive.deleteOnExit();

        ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archive)));
        try {
            zipStream.setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
            zipStream.setComment("Exported by the Web Alert app.\r\nAlert-GUID: " + job.getGuid());
            // One UTF-8 writer wraps the zip stream for all entries, and its output goes into
            // whichever entry is currently open.
            OutputStreamWriter textStream = new OutputStreamWriter(zipStream, "UTF8");

            StringBuilder name = new StringBuilder(padding + 4);

            for (int i = 0; i < total; i++) {
                int vid = versionIds.get(i);

                Snapshot version = store.loadVersion(vid);

                name.setLength(0);
                appendPadded(vid, padding, name);
                name.append(".txt");
                ZipEntry entry = new ZipEntry(name.toString());
                entry.setTime(version.getTime());

                zipStream.putNextEntry(entry);
                TextUtils2.writeChunked(version.getText(), textStream, false);
                zipStream.closeEntry();

                // Reported before the entry counts as done, so the last value is (total - 1) /
                // total.
                if (listener != null)
                    listener.onProgress((double)i / total);
            }
        } finally {
            // Closed even when writing fails, which can leave a partial archive on disk.
            zipStream.close();
        }

        return archive;
    }
}
