/*
 * Exports one job's history as a CSV file on a background thread and opens the system share
 * chooser for it. The job and the repository go to CsvExporter, which writes into the task's
 * directory. The file is then exposed as a content URI through FileProvider and sent with read
 * permission. Failures are logged, not returned.
 */
package app.export;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.archive.CsvExporter;
import app.store.JobListener;
import app.html.WebSession;
import app.util.Logger2;

import java.io.File;

import me.weltevo.activity.ImportActivity;
import me.weltevo.jobs.Job;

public class CsvExportTask extends AsyncTask<Job, WebSession.SessionListener,Void> {

    public final JobListener repository;
    public final File directory;
    public final Context context;

    public CsvExportTask(JobListener repository, File directory, Context context) {
        this.repository = repository;
        this.directory = directory;
        this.context = context;
    }

    @Override
    public Void doInBackground(Job... jobs) {

        // Only the first job is exported; an empty call fails here, outside the try, so it is not
        // logged.
        Job job = jobs[0];
        try {
            // The result is ignored, so a directory that already exists does not stop the export.
            directory.mkdirs();
            File file = new CsvExporter().exportHistory(job, repository, directory, null);
            // A file outside the provider's configured paths makes this throw, which the outer
            // catch logs.
            Uri u = FileProvider.getUriForFile(context, "me.weltevo.fileprovider", file);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setDataAndType(u, "text/csv");
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, u);
            Intent send = Intent.createChooser(sharingIntent, "Send file to");
            // Required because the context may not be an Activity.
            send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // keep the app's own import screen out of the chooser
                ComponentName jobEditComponent = new ComponentName(context, ImportActivity.class);
                ComponentName[] excludedComponent = { jobEditComponent };
                send.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponent);
            }
            try {
                context.startActivity(send);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "There is no app installed that can receive the file.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger2.logError(202304011327L, "export-csv", e);
        }
        return null;
    }
}
