/*
 * Packs one job's versions into a zip archive in the background and offers it through the system
 * share chooser. ArchiveExporter receives the job and repository and writes the archive into the
 * given directory. The archive is then turned into a FileProvider content URI and shared with a
 * read grant. The steps match the CSV export except for the exporter, the MIME type and the
 * chooser title.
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

import app.archive.ArchiveExporter;
import app.store.JobListener;
import app.html.WebSession;
import app.util.Logger2;

import java.io.File;

import me.weltevo.activity.ImportActivity;
import me.weltevo.jobs.Job;

public class ZipExportTask extends AsyncTask<Job, WebSession.SessionListener,Void> {
    public final JobListener repository;
    public final File directory;
    public final Context context;

    public ZipExportTask(JobListener repository, File directory, Context context) {
        this.repository = repository;
        this.directory = directory;
        this.context = context;
    }

    @Override
    public Void doInBackground(Job... jobs) {

        // Jobs after the first are ignored; an empty argument list throws before the try and is
        // not logged.
        Job job = jobs[0];
        try {
            // mkdirs returns false for an existing directory, which is harmless here because the
            // result is unused.
            directory.mkdirs();
            File file = new ArchiveExporter().exportZip(job, repository, directory, null);
            Uri u = FileProvider.getUriForFile(context, "me.weltevo.fileprovider", file);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // The generic binary type lets any receiver that accepts arbitrary files appear in the
            // chooser.
            sharingIntent.setDataAndType(u, "application/octet-stream");
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, u);
            Intent sendIntent = Intent.createChooser(sharingIntent, "Share versions as zip file");
            // Starting an activity from a context that is not an Activity needs a new task.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The exclusion extra is only attached from API 24 on, so older devices may list the
            // import screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // keep the app's own import screen out of the chooser
                ComponentName jobEditComponent = new ComponentName(context, ImportActivity.class);
                ComponentName[] excludedComponent = { jobEditComponent };
                sendIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponent);
            }

            try {
                context.startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "There is no app installed that can receive the file.", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // Any other failure ends the task quietly, and doInBackground still returns null.
            Logger2.logError(128932989L, "export-versions", e);
        }
        return null;
    }
}
