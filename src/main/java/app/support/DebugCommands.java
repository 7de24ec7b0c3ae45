/*
 * Recognises hidden support commands by hashing the typed text with a fixed key and comparing the
 * result against three stored digests: one toggles scheduler logging, one shares the log file and
 * one deletes it. runDebugCommand is the entry point and shows a toast for each command it
 * recognises. Sharing goes through zipAndSendLog, which picks a timestamped zip path in a cache
 * subdirectory and starts LogExportTask. That task zips the log on a background thread, then on
 * the main thread opens a chooser for an email intent with the zip attached.
 */
package app.support;

import app.archive.ArchiveExporter;
import app.keystore.CryptoUtils;
import app.util.Logger2;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import me.weltevo.android.AndroidUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hidden debug commands. A command is recognised by the hash of its text combined with a key.
 * <p>
 * One command toggles the scheduler log (saved in .scheduler.log), one sends the log as a zipped
 * attachment using the share option and one deletes the log.
 */
public class DebugCommands {

    /**
     * Prefix of the shared zip's name; zipAndSendLog appends a timestamp and ".zip".
     */
    private static final String LOG_SHARE_FILE = "schedule-log_";

    /**
     * Name of the log file under the app's files directory, used by both the share and delete
     * commands.
     */
    private static final String SCHEDULER_LOG_FILE = ".scheduler.log";

    /**
     * Magic number for toggling the scheduler log.
     */
    private static final String MAGIC_NR_LOG = "252c35ea151362cd7882080013b4bc0ab2f54fef";

    /**
     * Magic number for sending the log.
     */
    private static final String MAGIC_NR_LOG_POST = "16899fadfaea7c1940edbbb04ad930fd0db0c8c4";

    /**
     * Magic number for deleting the log.
     */
    private static final String MAGIC_NR_LOG_DELETE = "4316d7d43a5f52ac24a1b654e16764776ada880f";

    /**
     * Key combined with a command before hashing.
     */
    private static final String TAURUS_KEY = "YOUR_COMMAND_KEY_HEX";

    /**
     * Returns TRUE when the text matched a command that acted and FALSE when it matched the share
     * command but no log exists. It returns null when the text matched nothing, and only then is
     * no toast shown.
     */
    public Boolean runDebugCommand(String command, Context context) {
        byte[] key = CryptoUtils.fromHex(TAURUS_KEY);
        String nr = null;
        try {
            // The command's bytes in the platform default charset are followed by the key bytes,
            // hashed with SHA-1 and written as hex with no separator. This gives a 40-character
            // string to compare with the constants above.
            nr = CryptoUtils.toHexWith(CryptoUtils.sha1(CryptoUtils.concat(command.getBytes(), key)), "", false);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e); // should never happen
        }
        AppSettings settings = AppSettings.getInstance(context);
        String message = null;
        Boolean isSecretCommand = null;

        if (MAGIC_NR_LOG.equals(nr)) {

            // Flips the stored flag, and the new value picks the toast text, so running the same
            // command twice restores the original state.
            boolean isLogging = !settings.isSchedulerLogging();
            message = isLogging ? "Activated" : "Deactivated";
            settings.setLogScheduler(isLogging);
            isSecretCommand = Boolean.TRUE;

        } else if (MAGIC_NR_LOG_POST.equals(nr)) {

            File f = new File(context.getFilesDir(), SCHEDULER_LOG_FILE);
            // Sharing starts only when the log exists; otherwise the command is still reported
            // through the FALSE result and a toast.
            if (f.exists()) {
                isSecretCommand = Boolean.TRUE;
                // zip the log file and attach it to the mail
                zipAndSendLog(context, f);
                // zipAndSendLog only starts the async task, so this toast appears before the zip
                // is built or the chooser opens.
                message = "sending log";
            } else {
                isSecretCommand = Boolean.FALSE;
                message = "You do not have a log yet.";
            }

        } else if (MAGIC_NR_LOG_DELETE.equals(nr)) {

            isSecretCommand = Boolean.TRUE;
            File f = new File(context.getFilesDir(), SCHEDULER_LOG_FILE);
            // File.delete returns false both when the file is missing and when deletion fails, so
            // both cases show the same text.
            message = f.delete() ? "Log deleted." : "No log found.";

        }
        // message stays null only when no digest matched, which keeps unrecognised text silent.
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        return isSecretCommand;
    }

    /**
     * Creates cache/subdir when needed and returns it; the mkdirs result is ignored, so an
     * existing directory works too.
     */
    public final File getCacheSubdir(Context context, String subdir) {
        File cache = context.getCacheDir();
        File result = new File(cache, subdir);
        result.mkdirs();
        return result;
    }

    /**
     * The timestamp in the name gives each share its own zip file in the exports cache directory.
     */
    public final void zipAndSendLog(Context context, File logFile) {
        File cacheExport = getCacheSubdir(context, "exports");
        File zipFile = new File(cacheExport, LOG_SHARE_FILE + ArchiveExporter.timestamp() + ".zip");

        LogExportTask task = new LogExportTask(context, zipFile);
        // logFile becomes the single element of the varargs array that doInBackground receives.
        task.execute(logFile);
    }

    /**
     * Zips the files passed to execute into the target file off the main thread, then offers the
     * archive for sending; a null result from the background step ends the task with no further
     * action.
     */
    public static class LogExportTask extends AsyncTask<File, Void, ZipFile> {

        public final Context context;

        /**
         * Destination of the zip archive, not one of the files being zipped.
         */
        public final File file;

        public LogExportTask(Context context, File saveTo) {
            this.context = context;
            this.file = saveTo;
        }

        @Override
        public ZipFile doInBackground(File... backupFiles) {
            try {
                return zipFiles(backupFiles);
            } catch (Exception e) {
                Logger2.logError(862793428L, "log-file-zipper", e);
            }
            return null;
        }

        @Override
        public void onPostExecute(ZipFile result) {
            if (result == null) {
                return;
            }

            // The zip is exposed as a FileProvider content URI, and the read-permission flag below
            // lets the receiving app open it.
            Uri uri = FileProvider.getUriForFile(context, "me.weltevo.fileprovider", result.getFile());
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppLinks.getSupportEmail() });
            intent.putExtra(Intent.EXTRA_SUBJECT, "Schedule Log");
            intent.putExtra(Intent.EXTRA_TEXT, "Dear developer,\r\n" +
                    "\r\n" +
                    "I am using Web Alert 1.7.1-w on my " + AndroidUtils.getDeviceModel() + " using " +
                    AndroidUtils.getSystemVersion() + ".\r\n" +
                    "\r\n" +
                    "In the attachment is the log of the background scheduler.");
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            Intent chooser = Intent.createChooser(intent, "Send log as email...");
            // NEW_TASK lets startActivity work when context is not an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }

        public final ZipFile zipFiles(File[] backupFiles) throws ZipException {
            // addFiles writes the given files into the archive at the path given at construction,
            // using deflate at its highest level.
            ZipFile zip = new ZipFile(file);
            ArrayList<File> files = new ArrayList<File>(Arrays.asList(backupFiles));

            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);

            zip.addFiles(files, parameters);
            return zip;
        }

    }

}
