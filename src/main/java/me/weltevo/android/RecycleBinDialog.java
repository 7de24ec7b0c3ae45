package me.weltevo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import app.ui.JobListAdapter;
import me.weltevo.R;
import me.weltevo.jobs.Job;

/**
 * A list of jobs with a checkbox each, for the recycle bin (restore or delete the ticked jobs) and
 * for choosing the jobs of an export or a plug-in target. "All alerts" locks every row as ticked;
 * "include disabled" shows the deactivated jobs too.
 */
public class RecycleBinDialog {
    public final JobListAdapter adapter;
    public final AlertDialog.Builder builder;
    public final CheckBox allCheck, disabledCheck;

    /** False: "all alerts" only ticks every row, instead of standing for all jobs. */
    public boolean selectable = true;

    public RecycleBinDialog(Context context, JobListAdapter adapter) {
        this.adapter = adapter;
        View view = View.inflate(context, R.layout.dialog_job_selection, null);
        allCheck = view.findViewById(R.id.dialog_selection_all);
        disabledCheck = view.findViewById(R.id.dialog_selection_disabled);
        adapter.setSelectionMode(true);
        adapter.setUseMover(false);
        ((ListView) view.findViewById(R.id.dialog_selection_list)).setAdapter(adapter);
        allCheck.setOnCheckedChangeListener((box, checked) -> setAllSelected(checked));
        disabledCheck.setOnCheckedChangeListener((box, checked) -> setIncludeDisabled(checked));
        builder = new AlertDialog.Builder(context).setView(view);
    }

    public void setTitle(int title) {
        builder.setTitle(title);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /** Restoring concerns every deleted job, so the deactivated ones are listed as well. */
    public void setAllowRestore(boolean allowRestore) {
        setIncludeDisabled(allowRestore);
    }

    /** False hides the "include disabled" choice. */
    public void setEditable(boolean editable) {
        disabledCheck.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    public void setShowSelectAll(boolean showSelectAll) {
        allCheck.setVisibility(showSelectAll ? View.VISIBLE : View.GONE);
    }

    public void setAllSelected(boolean allSelected) {
        allCheck.setChecked(allSelected);
        if (selectable) {
            adapter.setLocked(allSelected);
        } else {
            adapter.setSelectedJobs(allSelected ? new HashSet<>(adapter.getJobs()) : new HashSet<Job>());
        }
        adapter.notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        return allCheck.isChecked();
    }

    public void setSelectedJobs(Set<Job> selectedJobs) {
        adapter.setSelectedJobs(selectedJobs);
        adapter.notifyDataSetChanged();
    }

    /** While "all alerts" is ticked, every listed job. */
    public Set<Job> getSelectedJobs() {
        return adapter.isLocked() ? new HashSet<>(adapter.getJobs()) : adapter.getSelectedJobs();
    }

    public void setIncludeDisabled(boolean includeDisabled) {
        disabledCheck.setChecked(includeDisabled);
        // The adapter lists deactivated jobs only with showDeactivated set.
        adapter.setShowDeactivated(includeDisabled);
    }

    public boolean isIncludeDisabled() {
        return disabledCheck.isChecked();
    }

    public void setPositiveButton(int text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    public void setNeutralButton(int text, DialogInterface.OnClickListener listener) {
        builder.setNeutralButton(text, listener);
    }

    public AlertDialog show() {
        return builder.show();
    }
}
