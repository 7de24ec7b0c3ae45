/*
 * Shows a list of jobs, one row per job. rebuildJobs copies sourceJobs into the displayed jobs
 * list in place, leaving out deactivated jobs unless they are shown or highlighted. getView then
 * fills each new or recycled row from one job. notifyDataSetChanged always rebuilds before it
 * notifies, so setters that call it take effect at once; the other flags are only read at the next
 * getView. Selection lives in selectedJobs and is updated by per-row checkbox listeners. Result
 * labels are found once by resource name and cached in resultTexts.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.store.JobProvider;
import app.db.IconProvider;
import app.support.Notifier;
import app.util.Logger2;
import app.util.StringUtils;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.weltevo.R;
import me.weltevo.activity.HelpActivity;
import me.weltevo.android.PendingHighlight;
import me.weltevo.jobs.Job;

/**
 * Adapter for Job List.
 */
public class JobListAdapter extends ArrayAdapter<Job> {

    public final Context context;
    /**
     * The full job list that rebuildJobs reads; it is never changed here.
     */
    public final List<Job> sourceJobs;
    /**
     * The displayed list; the same object is handed to the ArrayAdapter superclass, so it is
     * changed in place rather than replaced.
     */
    public final List<Job> jobs;
    public final Resources resources;
    public final IconProvider iconCache;

    /**
     * Resolved once from the context theme in the constructor; a theme change needs a new adapter.
     */
    public final int primaryColor, errorColor, changedColor, titleColor, titleErrorColor, highlightColor;
    public final Notifier highlighter;

    public int itemLayout;
    public boolean locked, inSelectionMode, useMover, showNextCheck, showDeactivated;
    /**
     * Cached size of jobs, set in the constructor and by rebuildJobs; getView uses it to decide
     * about the mover and the press highlight.
     */
    public int count;
    /**
     * A job whose id equals this value stays in the list after rebuildJobs even when it is
     * deactivated and deactivated jobs are hidden.
     */
    public int highlightedId = -1;
    public Set<Job> selectedJobs = new HashSet<Job>();
    /**
     * Maps each check result to its display text so the resource lookup in bindResult runs at most
     * once per result.
     */
    public final Map<Job.CheckResult, String> resultTexts = new EnumMap<Job.CheckResult, String>(Job.CheckResult.class);

    /**
     * Keeps deactivated jobs hidden and the next-check line off.
     */
    public JobListAdapter(Context context, int itemLayout, List<Job> jobs, List<Job> sourceJobs, JobProvider settings, IconProvider iconCache) {
        this(context, itemLayout, jobs, sourceJobs, settings, iconCache, false, false);
    }

    public JobListAdapter(Context context, int itemLayout, List<Job> jobs, List<Job> sourceJobs, JobProvider settings, IconProvider iconCache, boolean showDeactivated, boolean showNextCheck) {
        super(context, itemLayout, jobs);
        this.iconCache = iconCache;
        this.context = context;
        resources = context.getResources();
        this.itemLayout = itemLayout;
        this.sourceJobs = sourceJobs;
        this.jobs = jobs;
        this.showDeactivated = showDeactivated;
        this.showNextCheck = showNextCheck;
        count = jobs.size();
        // Without settings there is no Notifier, and getView never marks a row as notified.
        highlighter = settings != null ? Notifier.getInstance(context, settings) : null;
        useMover = true;

        errorColor = resolveColor(context.getTheme(), R.attr.text_color_error);
        changedColor = resources.getColor(R.color.job_change_occured);
        primaryColor = resolveColor(context.getTheme(), android.R.attr.textColorPrimary);
        titleColor = resolveColor(context.getTheme(), R.attr.text_color_list_title);
        titleErrorColor = resolveColor(context.getTheme(), R.attr.text_color_list_title_error);
        // Alpha 20 of 255 gives a faint tint, painted behind rows that the Notifier reports as
        // notified.
        highlightColor = Color.argb(20, 0xFF, 0xB4, 0xBF);
    }

    /**
     * The job id is the item id; hasStableIds relies on this.
     */
    @Override
    public long getItemId(int i) {
        return this.jobs.get(i).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep everything set by an earlier bind, so every branch below sets
        // visibility and content explicitly instead of relying on layout defaults.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(itemLayout, parent, false);
        }

        Job job = jobs.get(position);
        if (job == null) {
            return row;
        }

        TextView jobName = (TextView) row.findViewById(R.id.element_job_jobName);
        TextView changes = (TextView) row.findViewById(R.id.element_job_changes);
        ImageView favicon = (ImageView) row.findViewById(R.id.element_job_favicon);
        ProgressBar progressIcon = (ProgressBar) row.findViewById(R.id.element_job_progressicon);
        ProgressBar progress = (ProgressBar) row.findViewById(R.id.element_job_progress);
        View highlight = row.findViewById(R.id.element_job_highlight);
        View nextCheck = row.findViewById(R.id.element_job_nextCheck);
        TextView nextCheckTime = (TextView) row.findViewById(R.id.element_job_nextCheck_time);

        // The checkbox is bound only in selection mode; outside it the row's checkbox and click
        // listener stay as the last bind left them.
        if (inSelectionMode) {
            bindCheckBox(row, job);
        }

        // The mover is hidden when moving is off or there are fewer than two jobs. Otherwise it is
        // made visible.
        if (!useMover || count < 2) {
            View mover = row.findViewById(R.id.element_job_mover);
            if (mover != null && mover.getVisibility() != View.GONE) {
                mover.setVisibility(View.GONE);
            }
        } else {
            View mover = row.findViewById(R.id.element_job_mover);
            if (mover != null) {
                mover.setVisibility(View.VISIBLE);
            }
        }

        // One "now" is shared by the next-check and last-check texts, so both relative times are
        // measured from the same instant.
        long time = System.currentTimeMillis();
        Long timestamp = job.getTimestamp();
        // While a check runs, the favicon is swapped for the spinner and the bar, whose value is
        // the job's error count.
        if (!inSelectionMode && job.isUpdated()) {
            favicon.setVisibility(View.INVISIBLE);
            progressIcon.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(job.getErrorCount());
            nextCheck.setVisibility(View.INVISIBLE);
        } else {
            favicon.setVisibility(View.VISIBLE);
            progressIcon.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            if (!showNextCheck) {
                nextCheck.setVisibility(View.GONE);
            } else {
                nextCheck.setVisibility(View.VISIBLE);
                // A modified job always reads as scheduled, whatever its timestamp.
                if (job.getModified()) {
                    nextCheckTime.setText(R.string.jobs_next_check_scheduled);
                } else if (timestamp == null) {
                    if (job.getDeactivated()) {
                        nextCheckTime.setText(R.string.service_disabled_small);
                    } else {
                        nextCheckTime.setText(R.string.jobs_next_check_never);
                    }
                } else if (timestamp >= 0) {
                    if (timestamp <= time) {
                        nextCheckTime.setText(R.string.jobs_next_check_scheduled);
                    } else {
                        // In the future
                        CharSequence scheduled = DateUtils.getRelativeTimeSpanString(timestamp, time, 60000L, DateUtils.FORMAT_ABBREV_ALL);
                        nextCheckTime.setText(StringUtils.lowercaseFirst(scheduled));
                    }
                } else {
                    // Negative values tell why no check is scheduled.
                    switch (timestamp.intValue()) {
                        case -19:
                        case -11:
                            nextCheckTime.setText(R.string.service_disabled_small);
                            break;
                        case -18:
                            nextCheckTime.setText(R.string.service_disabled_metered);
                            break;
                        case -17:
                        case -16:
                            nextCheckTime.setText(R.string.service_disabled_wifi);
                            break;
                        case -15:
                        case -14:
                        case -13:
                            nextCheckTime.setText(R.string.service_disabled_mobile);
                            break;
                        case -12:
                            nextCheckTime.setText(R.string.service_disabled_roaming);
                            break;
                        default:
                            nextCheckTime.setText(R.string.jobs_next_check_never);
                            break;
                    }
                }
            }
        }

        // Clearing the image when there is no icon keeps a recycled row from showing another job's
        // favicon.
        Bitmap icon = iconCache.getIcon(job);
        if (icon != null) {
            favicon.setImageBitmap(icon);
        } else {
            favicon.setImageDrawable(null);
        }

        // The muted icon appears, tinted grey, only when change notifications are off for this
        // job.
        ImageView notifications = (ImageView) row.findViewById(R.id.element_job_muted);
        if (!job.getNotificationOnChange()) {
            notifications.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            notifications.setVisibility(View.VISIBLE);
        } else {
            notifications.setVisibility(View.GONE);
        }

        jobName.setText(job.getName());
        jobName.setTextColor(job.hasRepeatedError() ? titleErrorColor : titleColor);
        bindResult(row, job);

        // Flags 0 give the unabbreviated relative form; the text is prefixed with ", " and its
        // first letter lowercased.
        CharSequence formatted = DateUtils.getRelativeTimeSpanString(job.getLastActivityTime(), time, 60000L, 0);
        ((TextView) row.findViewById(R.id.element_job_lastCheck_time)).setText(", " + StringUtils.lowercaseFirst(formatted));

        // A zero count hides the badge; any other value is shown as its number.
        int unseenChanges = job.getUnseenChanges();
        if (unseenChanges == 0) {
            changes.setVisibility(View.GONE);
        } else {
            changes.setText(String.valueOf(unseenChanges));
            changes.setVisibility(View.VISIBLE);
        }

        // Deactivated jobs are drawn at half opacity.
        setContentAlpha(row, job.getDeactivated());

        // The background is reset to 0 (transparent) on every bind, so a recycled row loses an old
        // highlight. Rows with a deadline or that are deactivated are never highlighted.
        int background = 0;
        boolean remove = job.hasDeadline();
        boolean remember = job.getDeactivated();
        boolean highlighted = !remove && !remember && highlighter != null && highlighter.isNotified(job);
        if (highlighted) {
            highlight.setVisibility(View.VISIBLE);
            background = highlightColor;
        } else {
            highlight.setVisibility(View.INVISIBLE);
        }
        row.setBackgroundColor(background);

        // The pending highlight is one-shot: it is cleared on the first bind of the matching job,
        // and the press effect only plays when the list has more than one job.
        final PendingHighlight pendingHighlight = PendingHighlight.instance;
        if (pendingHighlight.getJobId() == job.getId()) {
            if (count > 1) {
                highlightPress(row);
            }
            pendingHighlight.clear();
        }

        return row;
    }

    /**
     * Sets the ripple to the highlight colour, holds the row pressed for 1000 ms, then releases
     * it. On API 23 and up, the default ripple colour is restored 800 ms later. Below API 23,
     * setRippleColor does nothing, so only the press state shows.
     */
    public final void highlightPress(final View row) {
        setRippleColor(row, R.attr.color_highlight);
        row.setPressed(true);
        row.postDelayed(new Runnable() {
            @Override
            public void run() {
                row.setPressed(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    row.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRippleColor(row, android.R.attr.colorControlHighlight);
                        }
                    }, 800);
                }
            }
        }, 1000);
    }

    /**
     * Fades the element_cj_content child when the layout has one, otherwise the whole row.
     */
    @TargetApi(11)
    public final void setContentAlpha(View row, boolean disabled) {
        View contentView = row.findViewById(R.id.element_cj_content);
        if (contentView == null) {
            contentView = row;
        }
        contentView.setAlpha(disabled ? .5f : 1f);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public Set<Job> getSelectedJobs() {
        return selectedJobs;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean isEmpty() {
        return jobs.isEmpty();
    }

    /**
     * Removes the job from the displayed list only; the next rebuildJobs copies it back from
     * sourceJobs if it is still there.
     */
    public void removeJob(Job job) {
        jobs.remove(job);
    }

    /**
     * A failing rebuild is logged and swallowed, so the base adapter is still notified with
     * whatever the list holds.
     */
    @Override
    public void notifyDataSetChanged() {
        try {
            // Rebuild the list.
            rebuildJobs();
        } catch (Exception e) {
            Logger2.logError(35682751289L, "sync-job", e);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Not applied until the next rebuildJobs, such as through notifyDataSetChanged.
     */
    public void setHighlightedId(int highlightedId) {
        this.highlightedId = highlightedId;
    }

    /**
     * The checkbox listeners read this field on each change, so rows bound earlier write into the
     * new set.
     */
    public void setSelectedJobs(Set<Job> selectedJobs) {
        this.selectedJobs = selectedJobs;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.inSelectionMode = selectionMode;
    }

    public void setShowDeactivated(boolean showDeactivated) {
        this.showDeactivated = showDeactivated;
        notifyDataSetChanged();
    }

    public void setUseMover(boolean useMover) {
        this.useMover = useMover;
    }

    public void setShowNextCheck(boolean showNextCheck) {
        this.showNextCheck = showNextCheck;
        notifyDataSetChanged();
    }

    /**
     * Overwrites jobs slot by slot instead of clearing it, keeping the list object the superclass
     * holds. A skipped job lowers targetIndex by one and the common increment raises it again, so
     * the next kept job reuses the same slot. For example, with source [A, B (deactivated), C] and
     * deactivated hidden: A goes to slot 0, B is skipped, C goes to slot 1, and the loop ends with
     * targetIndex at 2.
     */
    public final void rebuildJobs() {
        int sourceIndex = 0;
        int targetIndex = 0;
        while (sourceIndex < sourceJobs.size()) {
            Job source = sourceJobs.get(sourceIndex);
            if (!showDeactivated && source.getDeactivated() && source.getId() != highlightedId) {
                targetIndex--;
            } else {
                if (targetIndex >= jobs.size()) {
                    jobs.add(source);
                } else {
                    jobs.set(targetIndex, source);
                }
            }
            sourceIndex++;
            targetIndex++;
        }

        // Truncate
        while (targetIndex < jobs.size()) {
            jobs.remove(targetIndex);
        }

        // Recompute count
        count = jobs.size();
    }

    /**
     * The label comes from a string resource named "checkresult_" plus the enum name lowercased
     * with Locale.US, so the name does not depend on the device locale. For example,
     * ContentChanged looks up checkresult_contentchanged. If no such resource exists, the raw enum
     * name is shown, and either text is cached.
     */
    public final void bindResult(View row, Job job) {
        TextView status = (TextView) row.findViewById(R.id.element_job_lastCheck_result);
        Job.CheckResult result = job.getLastCheckResult();
        String text = resultTexts.get(result);
        if (text == null) {
            String resultName = "checkresult_" + result.name().toLowerCase(Locale.US);
            int id = resources.getIdentifier(resultName, "string", context.getPackageName());
            if (id != 0) {
                text = context.getString(id);
            } else {
                text = result.name();
            }
            resultTexts.put(result, text);
        }

        // Error results are drawn in the error colour and open help when tapped. ContentChanged is
        // drawn in the changed colour only while unseen changes remain. RulesUnfulfilled opens
        // help but keeps the primary colour. Every other result is shown non-clickable in the
        // primary colour.
        int color = primaryColor;
        status.setText(text);
        if (result.getError()) {
            status.setClickable(true);
            status.setOnClickListener(helpClickListener);
            color = errorColor;
        } else if (result == Job.CheckResult.ContentChanged && job.getUnseenChanges() > 0) {
            status.setClickable(false);
            color = changedColor;
        } else if (result == Job.CheckResult.RulesUnfulfilled) {
            status.setClickable(true);
            status.setOnClickListener(helpClickListener);
        } else {
            status.setClickable(false);
        }
        status.setTextColor(color);
    }

    public final View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HelpActivity.startHelp(context, "result_codes");
        }
    };

    /**
     * Resolves the attribute in the theme, then reads the same attribute again through
     * obtainStyledAttributes using the resolved data as the style; -1 is returned when no colour
     * is found. The TypedArray is recycled before returning.
     */
    public final int resolveColor(Resources.Theme theme, int attribute) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(attribute, value, true);
        TypedArray arr = theme.obtainStyledAttributes(value.data, new int[]{attribute});
        int color = arr.getColor(0, -1);
        arr.recycle();
        return color;
    }

    /**
     * The old listener is detached before setChecked, so restoring the checked state of a recycled
     * row does not add a job to, or remove it from, selectedJobs. Locked rows show checked and
     * disabled, and take no row clicks.
     */
    public final void bindCheckBox(View row, final Job job) {
        final CheckBox checkbox = (CheckBox) row.findViewById(R.id.element_cj_checkbox);
        if (checkbox == null) {
            return;
        }
        checkbox.setOnCheckedChangeListener(null);
        if (locked) {
            checkbox.setChecked(true);
            checkbox.setEnabled(false);
            row.setOnClickListener(null);
        } else {
            checkbox.setChecked(selectedJobs.contains(job));
            checkbox.setEnabled(true);
            // Tapping anywhere on the row clicks the checkbox, which toggles it and runs the
            // listener below.
            row.setOnClickListener(v -> clickCheckBox(checkbox, v));
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
                    Set<Job> jobs = selectedJobs;
                    if (checked) {
                        jobs.add(job);
                    } else {
                        jobs.remove(job);
                    }
                }
            });
        }
    }

    /**
     * performClick toggles the checkbox and fires its change listener.
     */
    public static void clickCheckBox(CheckBox checkbox, View v) {
        checkbox.performClick();
    }

    /**
     * View.getForeground exists from API 23, hence the early return below it; only a
     * RippleDrawable foreground is recoloured, and any other foreground is left as it is.
     */
    public final void setRippleColor(View view, int attribute) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        Drawable background = view.getForeground();
        if (background instanceof RippleDrawable) {
            int color = resolveColor(context.getTheme(), attribute);
            ColorStateList stateList = ColorStateList.valueOf(color);
            ((RippleDrawable) background).setColor(stateList);
        }
    }
}
