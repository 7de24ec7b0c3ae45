/*
 * Turns one tracker's version history into a CSV file. Each stored version becomes a row: its
 * first cell is the formatted time, and the further cells are the numbers found in its text, in
 * order of appearance. CsvTable quotes the cells and pads shorter rows.
 */
package app.archive;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.weltevo.diff.PageDiffTracker;

import me.weltevo.jobs.Job;

import app.util.Clock;

import app.html.WebSession;

import app.store.JobListener;
import app.store.Snapshot;

/**
 *  Exports a spreadsheet with numbers and dates for a particular tracker.
 */
public class CsvExporter {

    public final Pattern numberPattern;

    public CsvExporter() {
        // Matches digit runs joined by single commas or dots, with an optional leading minus or
        // dot that does not follow another one. In "Price 1,299.50, down -3" it finds 1,299.50 and
        // -3.
        this(Pattern.compile("((?<!-)-|(?<!\\.)\\.)?[0-9]+(?:[,.]?[0-9])*"));
    }

    public CsvExporter(Pattern numberPattern) {
        this.numberPattern = numberPattern;
    }

    /** Exports the tracker's version history to a file and returns a handle to the file. */
    public File exportHistory(Job job, JobListener versionStore,
                              File exportDir, WebSession.SessionListener progress)
            throws IOException, PageDiffTracker.NoVersionsException
    {
        List<Integer> versionIds = versionStore.listVersionIds(job.getId());
        // An empty history raises NoVersionsException before any directory or file is created.
        if (versionIds.size() <= 0) {
            throw new PageDiffTracker.NoVersionsException();
        }

        // note: this just makes sure the directory exists. it's not an error
        // if the directory already existed.
        exportDir.mkdirs();

        String fileName =
                "weltevo_" + ArchiveExporter.makeSafeName(job.getName())
                        + "_" + ArchiveExporter.timestamp() + ".csv";

        CsvTable table = buildTable(versionStore, versionIds);

        File exportFile = new File(exportDir, fileName);
        BufferedWriter writer = new BufferedWriter(new FileWriter(exportFile));
        try {
            table.writeTo(writer);
        } finally {
            writer.close();
        }

        return exportFile;
    }

    public final CsvTable buildTable(JobListener versionStore, List<Integer> versionIds) {
        CsvTable csv = new CsvTable();

        for (Integer versionId : versionIds) {
            Snapshot version = versionStore.loadVersion(versionId);
            String content = version.getText();

            csv.addCell(Clock.format(version.getTime()));

            Matcher matcher = numberPattern.matcher(content);
            while (matcher.find()) {
                csv.addCell(matcher.group());
            }

            csv.endRow();
        }

        csv.addHeader("Time in Web Alert");
        // Headers are added last because the column count is only known after every row is in. A
        // widest row of 4 cells gives Time in Web Alert, Value 1, Value 2 and Value 3.
        for (int i = 1; i < csv.getColumnCount(); i++) {
            csv.addHeader("Value " + i);
        }

        return csv;
    }
}
