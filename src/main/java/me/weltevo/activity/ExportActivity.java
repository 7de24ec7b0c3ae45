/*
 * Lets the user choose which jobs to export, how many versions to include and an optional
 * password, then hands an AlertExporter to the bound CheckerService and closes. onCreate binds the
 * service, and its connection fills jobs and checkerService. Until that happens, both the
 * selection dialog and runExport return early. The selection dialog writes back exportAll,
 * showDisabled and selectedJobs, which runExport reads. Sharing exports with a null URI, while
 * storing first asks the system to create a target document and exports there once it returns. The
 * import button instead opens a document picker and forwards the chosen file to ImportActivity.
 */
package me.weltevo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.archive.AlertExporter;
import app.db.IconCache;
import app.support.AppSettings;
import app.ui.JobListAdapter;
import app.ui.ToolbarActivity;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.weltevo.R;
import me.weltevo.android.RecycleBinDialog;
import me.weltevo.jobs.Job;
import me.weltevo.service.CheckerService;

public class ExportActivity extends ToolbarActivity {
    /**
     * When true, runExport passes the full jobs list and selectedJobs is ignored; only a confirmed
     * selection dialog can set it to false.
     */
    public boolean exportAll = true;
    public boolean showDisabled = true;
    /**
     * Null until the selection dialog has been confirmed once; runExport reads it only when
     * exportAll is false.
     */
    public List<Job> selectedJobs;
    /**
     * Every job reported by the service, set when the connection is established; null before that.
     */
    public List<Job> jobs;

    /**
     * Set only through serviceConnection; runExport does nothing while it is null.
     */
    public CheckerService checkerService;

    public TextView selectionSummary;

    public File exportDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses app-specific external storage and falls back to the internal files directory when
        // getExternalFilesDir returns null; mkdirs creates the directory if it is missing.
        exportDir = getExternalFilesDir(null);
        if (exportDir == null) exportDir = getFilesDir();
        exportDir.mkdirs();

        bindViews();

        // The binding is released in onDestroy with the same connection object.
        CheckerService.startAndBind(this, serviceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.export_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;

        } else if (item.getItemId() == R.id.menu_help) {
            HelpActivity.startHelp(this, "export");
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // jobs is filled from the service before the service reference itself is published
            // inside the synchronized block.
            CheckerService checkerService = ((CheckerService.LocalBinder) service).getService();
            jobs = checkerService.getAllJobs();

            synchronized (ExportActivity.this) {
                ExportActivity.this.checkerService = checkerService;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference makes later export requests return early.
            checkerService = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        final Intent intent = getIntent();

        final boolean allowed = intent.getBooleanExtra("allowed", false);

        // Closes the screen unless the launching intent carried allowed=true, as launch sets, or
        // the advanced setting is on; the extra defaults to false.
        if (!allowed && !AppSettings.getInstance(getApplicationContext()).isAdvancedEnabled()) {
            finish();
        }
    }

    @Override
    public void onStop() {
        // Dismissing here keeps the selection dialog from outliving the visible activity; clearing
        // the field prevents a second dismiss.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onStop();
    }

    public Button selectButton;
    public Button shareButton;
    public Button storeButton;

    public RadioButton noneRadio;
    public RadioButton currentRadio;
    public RadioButton allRadio;
    public EditText passwordField;

    public final void bindViews() {
        setContentView(R.layout.activity_export);

        selectionSummary = findViewById(R.id.export_selection_summary);

        selectButton = findViewById(R.id.export_select_button);
        shareButton = findViewById(R.id.export_button_share);
        storeButton = findViewById(R.id.export_button_store);

        noneRadio = findViewById(R.id.export_versions_none);
        currentRadio = findViewById(R.id.export_versions_current);
        allRadio = findViewById(R.id.export_versions_all);
        passwordField = findViewById(R.id.export_password);

        selectButton.setOnClickListener(this::onSelectClick);
        findViewById(R.id.export_button_import).setOnClickListener(this::onImportClick);
        shareButton.setOnClickListener(this::onShareClick);
        storeButton.setOnClickListener(this::onStoreClick);
    }

    private void onSelectClick(View view) {
        showSelectionDialog();
    }

    private void onImportClick(View view) {
        try {
            Intent intent;
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 3 is matched in onActivityResult, which passes the picked URI on to
            // ImportActivity; the catch shows a toast when starting the picker throws.
            startActivityForResult(intent, 3);
        } catch (Exception ex) {
            Toast.makeText(ExportActivity.this, "No File Explorer found", Toast.LENGTH_LONG).show();
        }
    }

    private void onShareClick(View view) {
        // A null URI means no user-chosen target file, unlike the store path through
        // pickExportFile.
        runExport(null);
    }

    private void onStoreClick(View view) {
        pickExportFile();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The export runs with a null URI whatever the grant results contain.
        runExport(null);
    }

    public final void updateSelectionSummary() {
        if (exportAll) {
            selectionSummary.setText(R.string.export_all_selected);
        } else {
            String str = getString(R.string.export_some_selected);
            // The number of selected jobs is the only format argument, e.g. three selected jobs
            // fill argument 0 with 3.
            str = MessageFormat.format(str, selectedJobs.size());
            selectionSummary.setText(str);
        }
    }

    /**
     * Kept so onStop can dismiss the selection dialog.
     */
    public Dialog dialog;

    public final void showSelectionDialog() {
        // Nothing is shown until the service connection has supplied jobs.
        if (this.jobs == null) return;
        // create a copy of the list
        List<Job> allJobs = new ArrayList<>(this.jobs.size());
        allJobs.addAll(this.jobs);

        // apply the adapter for the job list
        final JobListAdapter adapter = new JobListAdapter(this,
                R.layout.element_checkjob, allJobs, this.jobs,
                this.checkerService, IconCache.getInstance(this));

        // The adapter receives both the copy and the live jobs list.
        final RecycleBinDialog selectionDialog = new RecycleBinDialog(this, adapter);

        // set default selection
        selectionDialog.setAllSelected(exportAll);
        selectionDialog.setIncludeDisabled(showDisabled);
        // Restores the previous choice; with no earlier confirmation everything is preselected,
        // overriding exportAll.
        if (selectedJobs != null) {
            selectionDialog.setSelectedJobs(new HashSet<>(selectedJobs));
        } else {
            selectionDialog.setAllSelected(true);
        }
        // add action
        selectionDialog.setPositiveButton(R.string.positive_button, (di, i) -> onSelectionConfirmed(selectionDialog, di, i));
        // show dialog
        dialog = selectionDialog.show();
    }

    /**
     * Copies the dialog's outcome into the fields runExport reads, then refreshes the summary text
     * to match.
     */
    private void onSelectionConfirmed(RecycleBinDialog selectionDialog, DialogInterface dialogInterface, int i) {
        selectedJobs = new ArrayList<>(selectionDialog.getSelectedJobs());
        showDisabled = selectionDialog.isIncludeDisabled();
        exportAll = selectionDialog.isAllSelected();
        updateSelectionSummary();
    }

    /**
     * Request code shared by pickExportFile and onActivityResult.
     */
    private static final int RESULT_EXPORT_FILE = 4;

    public final void pickExportFile() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        // AlertExporter supplies the suggested file name; the system picker lets the user change
        // it.
        intent.putExtra(Intent.EXTRA_TITLE, AlertExporter.exportFileName());
        startActivityForResult(intent, RESULT_EXPORT_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Request code 3 comes from onImportClick; cancelled results or results without data are
        // ignored.
        if (requestCode == 3
                && resultCode == Activity.RESULT_OK
                && resultData != null) {
            Intent intent = new Intent(this, ImportActivity.class);
            intent.setData(resultData.getData());
            startActivity(intent);
        }

        if (requestCode == RESULT_EXPORT_FILE
                && resultCode == Activity.RESULT_OK
                && resultData != null) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            Uri uri = resultData.getData();
            // Perform operations on the document using its URI.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read and write grant is made persistable before the export writes to the created
            // document.
            runExport(uri);
        }
    }

    public final void runExport(Uri uri) {
        // Silently ignores the request until the service is bound.
        if (checkerService == null) return;
        // start export
        AlertExporter exporter = new AlertExporter(
                checkerService.getMacroRepo(),
                checkerService.getFilterStore(),
                checkerService.getJobResults());

        // set job filter
        exporter.setJobs(exportAll ? jobs : selectedJobs);

        // set version export scope
        exporter.setScope(getVersionScope());

        // set password if given
        Editable pw = passwordField.getText();
        // An empty field leaves the exporter without a password; otherwise the text is copied into
        // a char array of exactly its length, e.g. "abc" gives three elements.
        int len = pw.length();
        if (len > 0) {
            char[] pwChar = new char[len];
            pw.getChars(0, len, pwChar, 0);
            exporter.setPassword(pwChar);
        }

        // The service carries out the export, and the activity shows a toast and finishes without
        // waiting for it.
        checkerService.exportAlerts(exporter, uri);
        // show toast
        Toast.makeText(getApplicationContext(), R.string.export_notification_started_popup, Toast.LENGTH_LONG).show();

        // finish and go back
        this.finish();
    }

    /**
     * When neither All nor None is checked, the scope is Current.
     */
    public final AlertExporter.ExportScope getVersionScope() {
        if (allRadio.isChecked()) {
            return AlertExporter.ExportScope.All;
        } else if (noneRadio.isChecked()) {
            return AlertExporter.ExportScope.None;
        } else {
            return AlertExporter.ExportScope.Current;
        }
    }

    /**
     * Marks the intent as allowed so onStart keeps the screen open even when the advanced setting
     * is off.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, ExportActivity.class);
        intent.putExtra("allowed", true);
        context.startActivity(intent);
    }
}
