/*
 * Shows a settings screen that an automation host opens to configure one condition, event or
 * action about alerts, and returns the result as a bundle plus a short summary text. onCreate
 * reads the host's intent and any saved bundle into the widgets, then binds the checker service;
 * most displays that need the job list or the macro fields stay partial until the service
 * connection arrives. The spinner position together with the eventMode and actionMode flags gives
 * a numeric type code that decides which sections are shown and how the result is built. The
 * overridden finish turns the widget state into a QueryTarget, the result bundle, the summary
 * text, variable info and a timeout, unless the screen was cancelled.
 */
package me.weltevo.tasker;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.ui.BaseActivity;
import app.util2.BrowserLauncher;
import app.html.HtmlForm;
import app.db.IconCache;
import app.keystore.KeyStore2;
import app.match.MacroRepository;
import app.features.CertificateOptions;
import app.keystore.KeyStore2.KeyStoreListener;
import app.support.AppLinks;
import app.support.AppSettings;
import app.ui.JobListAdapter;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.TextUtils2;

import me.weltevo.Query;
import me.weltevo.R;
import me.weltevo.android.MasterPasswordController;
import me.weltevo.android.RecycleBinDialog;
import me.weltevo.exe.ExecutionEnv;
import me.weltevo.exe.ExecutionEnv.ParamSetting;
import me.weltevo.jobs.IJobMatcher;
import me.weltevo.jobs.Job;
import me.weltevo.jobs.JobSelector;
import me.weltevo.service.CheckerService;

/**
 * Fields hold widget references, the mode flags and the state restored from the saved bundle; all
 * of them are read and written on the UI thread except checkerService, which the service
 * connection sets and clears.
 */
public class ConditionEditActivity extends BaseActivity {

	/**
	 * Key store listener that keeps only a weak reference, so the key store can hold it while the
	 * activity is still free to be collected. It is registered when reading macro fields fails and
	 * the unlock dialog is shown.
	 */
	public static class WeakStateListener implements KeyStoreListener {

		public final Reference<ConditionEditActivity> activityRef;

		public WeakStateListener(ConditionEditActivity activity) {
			this.activityRef = new WeakReference<ConditionEditActivity>(activity);
		}

		/**
		 * After an unlock, rebuilds the input fields so the macro fields that could not be read
		 * before are loaded; nothing happens if the activity was collected, is destroyed, or the
		 * service is not connected.
		 */
		@Override
		public void onUnlocked() {
			final ConditionEditActivity activity = activityRef.get();
			if (activity != null && activity.isDestroyed()) {
				return;
			}
			if (activity != null && activity.checkerService != null) {
				activity.updateInputVisibility();
			}
		}

		@Override
		public void onLocked() {
			// not relevant here
		}
	};

	/**
	 * Map of one checkbox per tracker attribute; rebuildVariables reuses these boxes across
	 * rebuilds so each attribute keeps its checked state when the type changes.
	 */
	public Spinner typeSpinner;
	public Map<TrackerAttributes.Attribute, CheckBox> variableBoxes;

	public CheckBox includeDisabledBox;
	public RadioButton useAllRadio, useMatchingRadio, useSelectRadio;
	public EditText matchingText;
	public Button selectJobButton;
	public FrequencySpinner frequencySpinner;
	public AlertDialog dialog;

	/**
	 * Parameter settings shown by the latest rebuild of the input fields; only those with an
	 * overwrite value go into the result.
	 */
	public Collection<ExecutionEnv.ParamSetting> paramSettings;

	/**
	 * True when the host opened the screen to edit an event; the condition/event radios are then
	 * disabled.
	 */
	public boolean typeLocked;
	/**
	 * Set and cleared by the service connection callbacks, and null until the first connection;
	 * every user of it checks for null or runs only after connecting.
	 */
	public volatile CheckerService checkerService;
	public boolean serviceBound;
	public boolean eventMode;
	public boolean actionMode;
	/**
	 * Explicit job selection; null means the dialog had "all" selected, which is treated as
	 * match-all.
	 */
	public Set<Job> selectedJobs = new HashSet<Job>();
	public KeyStoreListener stateListener = new WeakStateListener(this);
	/**
	 * Ids and UUIDs restored from the saved bundle; they are resolved to Job objects only once the
	 * service is connected.
	 */
	public Set<Integer> jobIds; // from bundle
	public Set<UUID> jobUuids; // from bundle
	/**
	 * Settings the user gave a value, kept across rebuilds of the input fields and matched to form
	 * fields by name.
	 */
	public Collection<ParamSetting> savedParamSettings = new HashSet<ParamSetting>();
	/**
	 * Bit mask of the output variables to report; -1 means no explicit choice yet, so each
	 * attribute falls back to its mandatory default.
	 */
	public long variableBits = -1;
	public boolean variablesSupported;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		final AppSettings settings = AppSettings.getInstance(this);
		// Without the pro unlock or the feature, marks the screen cancelled and closes it through
		// the superclass finish, so no result bundle is built, after launching the upsell.
		if (!settings.isProUnlocked()
				&& !settings.hasFeature(CertificateOptions.Feature.TASKER)) {
			cancelled = true;
			AppLinks.launchXp(this, "tasker", false);
			super.finish();
			return;
		}
		setContentView(R.layout.activity_condition_edit);

		this.variableBoxes = new HashMap<TrackerAttributes.Attribute, CheckBox>();

		this.typeSpinner = (Spinner) findViewById(R.id.condition_edit_spinner);
		this.includeDisabledBox = (CheckBox) findViewById(R.id.condition_edit_selected_disabled);
		this.includeDisabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				refreshSelectedLabel();
			}
		});

		this.useAllRadio = (RadioButton) findViewById(R.id.condition_edit_selected_use_all);
		this.useAllRadio.setOnCheckedChangeListener(this.selectionListener);
		this.useMatchingRadio = (RadioButton) findViewById(R.id.condition_edit_selected_use_matching);
		this.useMatchingRadio.setOnCheckedChangeListener(this.selectionListener);
		this.matchingText = (EditText) findViewById(R.id.condition_edit_selected_matching_text);
		this.useSelectRadio = (RadioButton) findViewById(R.id.condition_edit_selected_use_select);
		this.useSelectRadio.setOnCheckedChangeListener(this.selectionListener);
		this.selectJobButton = (Button) findViewById(R.id.condition_edit_selectJob);
		this.frequencySpinner = (FrequencySpinner) findViewById(R.id.condition_edit_frequency_spinner);

		// The intent action sets the starting mode: the edit-event action forces event mode and
		// locks the type, the edit-setting action enables action mode. A valid saved bundle below
		// overrides both flags.
		if (getIntent() != null) {
			final String action = getIntent().getAction();
			if ("net.dinglisch.android.tasker.ACTION_EDIT_EVENT".equals(action)) {
				this.eventMode = true;
				this.typeLocked = true;
			} else if ("com.soldevo.locale.intent.action.EDIT_SETTING".equals(action)) {
				this.actionMode = true;
			}
		}

		boolean success = false;

		final Bundle bundle = getIntent().getExtras();
		// Records whether the host can receive variables; rebuildVariables shows a notice instead
		// of checkboxes when it cannot.
		if (TaskerSender.HostInfo.supportsVariables(bundle)) {
			variablesSupported = true;
		}
		// With no valid bundle, or when the target cannot be read, the code below falls back to
		// the current mode's list and "all alerts".
		// The host hands back the saved settings in its bundle extra.
		final Bundle saved = getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
		// A bundle that fails validation, or whose target cannot be extracted, leaves success
		// false and is handled by the fallback below.
		if (saved != null && QueryTargetBundles.isValidBundle(saved, false)) {
			QueryTarget target = null;
			try {
				target = QueryTargetBundles.extractTarget(saved, null);
			} catch (Exception e) {
				Logger2.logError(16829623528923523L, "retrieve-bundle", e);
			}
			if (target != null) {

				this.variableBits = target.getVarsSelected();

				int typeCode = target.getSubscriptionType();

				this.eventMode = target.isEventType();
				this.actionMode = target.isSpecialType();
				// The spinner must be filled with the right list before setSelection, since the
				// position is only meaningful within the list for that mode.
				setEventMode(this.eventMode); // fill with options depending on
												// event/condition

				if (this.eventMode) {
					typeCode -= 100;
				} else if (this.actionMode) {
					typeCode -= 500;
				} else if (typeCode > 0) {
					typeCode -= 1;
				}
				this.typeSpinner.setSelection(typeCode);

				Query q = target.getQuery();
				setQueryText(q.getQuery());
				setCaseSensitive(q.getCaseSensitive());
				setRegex(q.getRegularExpression());

				// A frequency value is restored only for types that isErrorCase accepts and only
				// when it is stored as an Integer.
				if (TrackerAttributes.isErrorCase(target.getSubscriptionType())
						&& target.getActionValue() instanceof Integer) {
					int freq = (Integer) target.getActionValue();
					this.frequencySpinner.setFrequency(freq);
				}

				Collection<ParamSetting> paramSettingsList = target.getArguments();
				if (paramSettingsList != null) {
					savedParamSettings.addAll(paramSettingsList);
				}

				IJobMatcher jobMatcher = target.getJobMatcher();
				// A match-all matcher is restored as "all". Any other JobSelector is restored
				// either as an explicit id/UUID selection or as a name query.
				if (jobMatcher != null) {
					// The include-disabled box is restored from isMatchingEnabled, the same flag
					// buildJobSelector later passes as includeDisabled.
					this.includeDisabledBox.setChecked(jobMatcher.isMatchingEnabled());
					if (!jobMatcher.isMatchAll()) {
						// A non-match-all matcher that is not a JobSelector leaves every radio
						// unchecked.
						if (jobMatcher instanceof JobSelector) {
							final JobSelector jobSelector = (JobSelector) jobMatcher;
							if (jobSelector.isExactOnly()) {
								this.useSelectRadio.setChecked(true);
								this.jobIds = jobSelector.getIds();
								this.jobUuids = jobSelector.getUuids();
							} else {
								this.useMatchingRadio.setChecked(true);
								this.matchingText.setText(jobSelector.getQuery());
							}
						}
					} else {
						this.useAllRadio.setChecked(true);
					}
				} else {
					this.useAllRadio.setChecked(true);
				}

				success = true;
			} else {
				Toast.makeText(this, "parsing the bundle failed", Toast.LENGTH_LONG).show();
			}
		}

		if (!success) {
			setEventMode(this.eventMode);
			this.useAllRadio.setChecked(true);
		}

		// Action mode hides the condition/event choice, since actions use their own list.
		final View episodeLayout = findViewById(R.id.condition_edit_type_choice);
		if (episodeLayout != null) {
			episodeLayout.setVisibility(this.actionMode ? View.GONE : View.VISIBLE);
		}

		// Listeners are attached after the state is restored, so restoring does not fire the type
		// and spinner callbacks that would rebuild everything again.
		setupSelectJobButton();
		setupTypeRadios();
		this.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				refreshAll();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Binding also starts the service; serviceBound tells onDestroy to unbind.
		CheckerService.startAndBind(this, this.serviceConnection);
		this.serviceBound = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.tasker, menu);

		return true;
	}

	@Override
	public void onDestroy() {
		// The key store listener is released only if the service is connected; the binding is
		// released whenever it was made.
		if (this.checkerService != null) {
			this.checkerService.getKeyStore().removeListener(this.stateListener);
		}
		if (this.serviceBound) {
			this.serviceBound = false;
			unbindService(this.serviceConnection);
		}
		super.onDestroy();
	}

	/**
	 * Builds the job matcher from the radio state, or null when the current type takes no job
	 * selection or no radio is checked. Example: "select" with selectedJobs {A, B} gives a UUID
	 * selector over the two jobs' GUIDs; "select" with selectedJobs null gives match-all.
	 */
	public final JobSelector buildJobSelector() {
		if (!supportsJobSelection()) {
			return null;
		}
		final boolean includeDisabled = this.includeDisabledBox.isChecked();
		if (this.useAllRadio.isChecked()) {
			return JobSelector.matchAll(includeDisabled);
		} else if (this.useSelectRadio.isChecked()) {
			if (this.selectedJobs == null) {
				return JobSelector.matchAll(includeDisabled);
			}
			final Set<UUID> set = new HashSet<UUID>();
			for (Job job : this.selectedJobs) {
				set.add(job.getGuid());
			}
			return JobSelector.ofUuids(set, includeDisabled);
		} else if (this.useMatchingRadio.isChecked()) {
			return JobSelector.ofQuery(this.matchingText.getText().toString(),
					includeDisabled);
		}
		return null;
	}

	/**
	 * Makes the three radios act as one group by hand: checking one unchecks the other two and
	 * enables only the matching text or the select button. The uncheck calls fire this listener
	 * again with false, and those calls return at once.
	 */
	public OnCheckedChangeListener selectionListener = new OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (!isChecked) {
				return;
			}
			if (useAllRadio == buttonView) {
				useSelectRadio.setChecked(false);
				useMatchingRadio.setChecked(false);
				matchingText.setEnabled(false);
				selectJobButton.setEnabled(false);
			} else if (useMatchingRadio == buttonView) {
				useSelectRadio.setChecked(false);
				useAllRadio.setChecked(false);
				matchingText.setEnabled(true);
				selectJobButton.setEnabled(false);
			} else if (useSelectRadio == buttonView) {
				useMatchingRadio.setChecked(false);
				useAllRadio.setChecked(false);
				matchingText.setEnabled(false);
				selectJobButton.setEnabled(true);
			}
			updateInputVisibility();
			refreshSelectedLabel();
		}
	};

	/**
	 * Refills the type spinner with the event, condition or action list and refreshes every
	 * section. With asEvent false, actionMode decides between conditions and actions.
	 */
	public final void setEventMode(boolean asEvent) {
		this.eventMode = asEvent;

		final int arrayId;
		if (asEvent) {
			arrayId = R.array.loc_events;
		} else if (!actionMode) {
			arrayId = R.array.loc_conditions;
		} else {
			arrayId = R.array.loc_actions;
		}

		final String[] items = getResources().getStringArray(arrayId);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		refreshAll();
	}

	public final void refreshSelection() {
		refreshSelectedLabel();
		updateInputVisibility();
	}

	/**
	 * Only settings with an overwrite value are returned; fields the user left untouched are not
	 * sent.
	 */
	public final Collection<ExecutionEnv.ParamSetting> getSelectedParamSettings() {
		Collection<ParamSetting> args = new ArrayList<ExecutionEnv.ParamSetting>();
		if (paramSettings != null) {
			for (final ParamSetting setting : paramSettings) {
				if (setting.hasOverwriteWith()) {
					args.add(setting);
				}
			}
		}
		return args;
	}

	/**
	 * Rebuilds all sections that depend on the type code; the selection label and input fields
	 * also depend on the service, so they may stay empty until it connects.
	 */
	public final void refreshAll() {
		updateQueryVisibility();
		updateFrequencyVisibility();
		refreshSelectedLabel();
		updateInputVisibility();
		rebuildVariables();
	}

	/**
	 * The button opens a job picker with all jobs, starting from the current selection or from
	 * "all" when selectedJobs is null. Needs the service connected, since it reads checkerService
	 * without a null check.
	 */
	public final void setupSelectJobButton() {
		this.selectJobButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ConditionEditActivity activity = ConditionEditActivity.this;

				final List<Job> jobs = checkerService.getAllJobs();
				final List<Job> ignitionList = new ArrayList<Job>(jobs.size());
				ignitionList.addAll(jobs);

				final JobListAdapter adapter = new JobListAdapter(activity,
						R.layout.element_checkjob, ignitionList, jobs,
						checkerService, IconCache.getInstance(activity));

				final RecycleBinDialog jobDialog = new RecycleBinDialog(activity, adapter);
				jobDialog.setIncludeDisabled(includeDisabledBox.isChecked());
				if (ConditionEditActivity.this.selectedJobs != null) {
					jobDialog.setSelectedJobs(ConditionEditActivity.this.selectedJobs);
				} else {
					jobDialog.setAllSelected(true);
				}
				jobDialog.setPositiveButton(R.string.positive_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Choosing "all" in the dialog stores null, which the rest of the
								// code reads as match-all; the dialog's include-disabled choice is
								// copied back to the box.
								ConditionEditActivity.this.selectedJobs = jobDialog.isAllSelected() ? null
										: jobDialog.getSelectedJobs();
								includeDisabledBox.setChecked(jobDialog.isIncludeDisabled());
								refreshSelection();
							}
						});
				ConditionEditActivity.this.dialog = jobDialog.show();
			}
		});
	}

	/**
	 * Sets the radio before attaching the listener, so the initial check does not call
	 * setEventMode. Only the condition radio has a listener: checking it selects condition mode,
	 * unchecking it selects event mode.
	 */
	public final void setupTypeRadios() {
		final RadioButton base = (RadioButton) findViewById(R.id.condition_edit_type_condition);
		final RadioButton event = (RadioButton) findViewById(R.id.condition_edit_type_event);

		if (this.typeLocked) {
			base.setEnabled(false);
			event.setEnabled(false);
		}

		(this.eventMode ? event : base).setChecked(true);
		base.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setEventMode(!isChecked);
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public void finish() {
		try {
			// Hides the soft keyboard before leaving; any failure is only logged so the result is
			// still delivered.
			final InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			m.hideSoftInputFromWindow(this.matchingText.getWindowToken(), 0);
		} catch (Throwable e) {
			Logger2.logError(2898222L, "keyboard", e);
		}

		// Cancelled screens return RESULT_CANCELED with no bundle.
		final boolean didSave = !isCancelled();

		if (didSave) {
			final Intent resultIntent = new Intent();

			final String blurb;
			final QueryTarget target = new QueryTarget();
			// The current time serves as a use id, so each save gets a new one.
			target.setUseId(System.currentTimeMillis());
			target.setJobMatcher(buildJobSelector());
			final int sub = getTypeCode();
			target.setSubscriptionType(sub);
			target.setVarsSelected(this.variableBits);
			target.setTaskerEvent(this.typeLocked);

			target.setArguments(this.getSelectedParamSettings());
			final Map variableMap = target.getVariables();

			target.setTextQuery(getQueryText());
			target.setActionValue(getFrequencyValue());
			// Flag 2 stores case sensitivity; flag 1 stores regex mode, set only when the query
			// compiles, so an invalid pattern is saved as plain text.
			target.setFlag(2, isCaseSensitive());
			if (isRegex()) {
				if (getRegexError() == null) {
					target.setFlag(1, true);
				} else {
					target.setFlag(1, false);
				}
			} else {
				target.setFlag(1, false);
			}

			// The bundle is built with the child option only when the target has input variables
			// and the result sender is available on this device.
			final boolean isTChild = !variableMap.isEmpty() && TaskerSender.TaskerResultSender.isAvailable(this);

			final Bundle bundle;
			// If building the bundle fails, the error is shown and finish returns early, so the
			// activity stays open and no result is set.
			try {
				bundle = QueryTargetBundles.buildBundle(target, isTChild, getApplicationContext());
			} catch (Exception e) {
				Logger2.logError(2882882335200L, "putQT", e);
				Toast.makeText(this, "error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				return;
			}
			resultIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle);

			// The summary gets a list of input variable names appended, e.g. "check any alert"
			// plus "Input Variables: user, pw".
			blurb = this.buildBlurb();
			resultIntent.putExtra("com.soldevo.locale.intent.extra.BLURB",
					variableMap.isEmpty() ? blurb : blurb + "\r\nInput Variables: " + StringUtils.join(variableMap.keySet(), ", "));

			// Reports the variables this type produces; with an explicit mask, attributes whose
			// flags the mask does not cover are removed first. With mask -1 all attributes of the
			// type are reported.
			if (TaskerSender.hostSupportsRelevantVariables(getIntent().getExtras())) {
				// send variable info back to tasker
				final Collection<TrackerAttributes.Attribute> attributes = TrackerAttributes.attributesFor(getTypeCode());
				if (variableBits != -1) {
					for (final Iterator<TrackerAttributes.Attribute> i = attributes.iterator(); i.hasNext();) {
						final TrackerAttributes.Attribute a = i.next();
						if (!a.appliesTo(variableBits)) {
							i.remove();
						}
					}
				}
				TaskerSender.addRelevantVariables(resultIntent, TrackerAttributes.describeAll(this, attributes));
			}

			// Actions get a timeout from the host when it supports one: the check action (500)
			// allows 10 minutes, every other action 15 seconds.
			if (this.actionMode && TaskerSender.TaskerResultSender.hostSupportsTimeout(getIntent().getExtras())) {
				final int timeout;
				switch (sub) {
					case 500:
						timeout = 10 * 60 * 1000; // 10 minutes
						break;
					default:
						timeout = 15 * 1000; // 15 seconds
				}
				TaskerSender.TaskerResultSender.setTimeout(resultIntent, timeout);
			}

			setResult(RESULT_OK, resultIntent);
		} else {
			setResult(RESULT_CANCELED);
		}
		super.finish();
	}


	/**
	 * Joins names with ", " and uses " or " before the last one: {A, B, C} gives "A, B or C", {A,
	 * B} gives "A or B". Order follows the set's iteration order.
	 */
	public final String joinJobNames(final Set<Job> jobSet) {
		final StringBuilder sb = new StringBuilder(64);
		boolean first = true;
		for (final Iterator<Job> i = jobSet.iterator(); i.hasNext();) {
			final Job j = i.next();
			final String jobName = j.getName();
			if (first) {
				sb.append(jobName);
				first = false;
			} else {
				final String sep = i.hasNext() ? ", " : " or ";
				sb.append(sep).append(jobName);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the text after "Selected: ". "All" and "select" with null selectedJobs give "any
	 * alert" or "any enabled alert"; matching gives "alerts matching <text>" with "enabled " in
	 * front when disabled jobs are excluded. An explicit selection returns early: 1 or 2 jobs are
	 * named, 0 or more than 2 become "any of N alerts", and " when enabled" is added when needed.
	 */
	public final String buildSelectionSummary() {
		final StringBuilder sb = new StringBuilder();
		final boolean includeDisabled = this.includeDisabledBox.isChecked();
		if (this.useAllRadio.isChecked()
				|| (this.useSelectRadio.isChecked() && this.selectedJobs == null)) {
			sb.append(includeDisabled ? "any alert" : "any enabled alert");
		} else if (this.useMatchingRadio.isChecked()) {
			sb.append(includeDisabled ? "" : "enabled ");
			sb.append("alerts matching ").append(this.matchingText.getText().toString());
		} else {
			int count = this.selectedJobs != null ? this.selectedJobs.size() : 0;
			if (count <= 0 || count > 2) {
				sb.append("any of ");
				sb.append(count);
				sb.append(" alerts");
			} else {
				sb.append(joinJobNames(this.selectedJobs));
			}
			if (!includeDisabled) {
				sb.append(" when enabled");
			}
			return sb.toString();
		}
		// With the service connected, appends how many jobs the selector matches now, e.g. "
		// (currently 3 of 5)", counted over all jobs, disabled ones included.
		if (this.checkerService != null) {
			final JobSelector selector = buildJobSelector();
			if (selector != null) {
				int matching = 0;
				final List<Job> all = this.checkerService.getAllJobs();
				for (final Job j : all) {
					if (selector.matches2(j)) {
						matching++;
					}
				}
				sb.append(" (currently ").append(matching).append(" of ").append(all.size()).append(")");
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null when the query compiles as a regular expression, or else the description of the
	 * syntax error; finish uses this to decide the regex flag.
	 */
	public String getRegexError() {
		final String queryText = getQueryText();
		try {
			Pattern.compile(queryText);
			return null;
		} catch (PatternSyntaxException e) {
			return e.getDescription();
		}
	}

	/**
	 * Hides the whole selection section for types that take no job selection and updates the label
	 * otherwise.
	 */
	public final void refreshSelectedLabel() {
		final boolean supported = supportsJobSelection();

		final View selectionView = findViewById(R.id.condition_edit_selection);
		if (selectionView != null) {
			selectionView.setVisibility(supported ? View.VISIBLE : View.GONE);
		}

		if (supported) {
			final TextView selectedLabel = (TextView) findViewById(R.id.condition_edit_selected);
			final String label = "Selected: " + buildSelectionSummary();
			selectedLabel.setText(label);
		}
	}

	public final boolean supportsJobSelection() {
		return TrackerAttributes.isValidCase(getTypeCode());
	}

	/**
	 * The query box is shown only for the "contains" and "does not contain" types (3, 4, 101,
	 * 102), the ones whose summary uses the query as {1}.
	 */
	public final void updateQueryVisibility() {
		final boolean visible;
		final int typeCode = getTypeCode();
		switch (typeCode) {
			case 3:
			case 4:
			case 101:
			case 102:
				visible = true;
				break;
			default:
				visible = false;
		}
		final View queryView = findViewById(R.id.condition_edit_query);
		if (queryView != null) {
			queryView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Falls back to "?" when the query view is not in the layout.
	 */
	public String getQueryText() {
		EditText searchEdit = (EditText) findViewById(R.id.condition_edit_query_edit);
		if (searchEdit != null) {
			String searchText = searchEdit.getText().toString();
			return searchText;
		} else {
			return "?";
		}
	}

	public boolean isCaseSensitive() {
		final CheckBox caseSensitive = ((CheckBox) findViewById(R.id.condition_edit_query_case_sensitive));
		if (caseSensitive != null) {
			return caseSensitive.isChecked();
		}
		return false;
	}

	public boolean isRegex() {
		final CheckBox regex = ((CheckBox) findViewById(R.id.condition_edit_query_regex));
		if (regex != null) {
			return regex.isChecked();
		}
		return false;
	}

	public void setCaseSensitive(boolean b) {
		final CheckBox caseSensitive = ((CheckBox) findViewById(R.id.condition_edit_query_case_sensitive));
		if (caseSensitive != null) {
			caseSensitive.setChecked(b);
		}
	}

	public void setRegex(boolean b) {
		final CheckBox regex = ((CheckBox) findViewById(R.id.condition_edit_query_regex));
		if (regex != null) {
			regex.setChecked(b);
		}
	}

	public final void setQueryText(String s) {
		EditText searchEdit = (EditText) findViewById(R.id.condition_edit_query_edit);
		if (searchEdit != null && s != null) {
			searchEdit.setText(s);
		}
	}

	/**
	 * Only the frequency actions 507 to 510 carry a value, in seconds; every other type stores
	 * null.
	 */
	public Object getFrequencyValue() {
		switch (getTypeCode()) {
			case 507:
			case 509:
			case 508:
			case 510:
				return this.frequencySpinner.getFrequencySeconds();
			default:
				return null;
		}
	}

	/**
	 * For frequency types, fills the spinner with a title, and with a per-tracker setting only for
	 * 509 and 510; 507 and 508 set the global frequency. A type that isErrorCase accepts outside
	 * 507 to 510 throws.
	 */
	public final void updateFrequencyVisibility() {
		final int typeCode = getTypeCode();

		final boolean visible = TrackerAttributes.isErrorCase(typeCode);

		final View frequencyView = findViewById(R.id.condition_edit_frequency);
		if (frequencyView != null) {
			if (visible) {
				boolean perTracker = true;
				String thing;
				switch (typeCode) {
					case 507:
						thing = getString(R.string.settings_freq_wifi_title);
						perTracker = false;
						break;
					case 508:
						thing = getString(R.string.settings_freq_mobile_title);
						perTracker = false;
						break;
					case 509:
						thing = getString(R.string.tracker_settings_freq_wifi_title);
						break;
					case 510:
						thing = getString(R.string.tracker_settings_freq_mobile_title);
						break;
					default:
						throw new RuntimeException("type = " + typeCode);
				}
				frequencySpinner.populate(perTracker, thing);
			}
			frequencyView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Turns the spinner position into a type code by mode: events start at 100, actions at 500,
	 * conditions at 1. Example: position 0 in action mode gives 500, the check action.
	 */
	public int getTypeCode() {
		int pos = this.typeSpinner.getSelectedItemPosition();
		if (this.eventMode) {
			return pos + 100;
		} else if (this.actionMode) {
			return pos + 500;
		} else {
			return pos + 1;
		}
	}

	/**
	 * Returns the jobs the current selection refers to, or an empty list without a service. "All"
	 * and "matching" pick from all jobs or only active ones depending on the box; an explicit
	 * selection returns selectedJobs as it is, and null gives an empty list.
	 */
	public final Collection<Job> getMatchingJobs() {
		if (this.checkerService == null) {
			return Collections.emptyList();
		}
		final Collection<Job> jobs;
		if (this.includeDisabledBox.isChecked()) {
			jobs = this.checkerService.getAllJobs();
		} else {
			jobs = this.checkerService.getActiveJobs();
		}
		if (this.useAllRadio.isChecked()) {
			return jobs;
		} else if (this.useMatchingRadio.isChecked()) {
			final JobSelector matcher = buildJobSelector();
			if (matcher != null) {
				final List<Job> selected = new ArrayList<Job>(jobs.size());
				for (final Job job : jobs) {
					if (matcher.matches2(job)) {
						selected.add(job);
					}
				}
				return selected;
			} else {
				return Collections.emptyList();
			}
		} else {
			final Set<Job> set = this.selectedJobs;
			return (set != null) ? set : Collections.<Job> emptyList();
		}
	}

	/**
	 * Picks a MessageFormat template for the type; {0} is the selection summary, {1} the query
	 * text and {2} the frequency text. Example: type 509 with "any alert" and "15 minutes" gives
	 * "set WiFi frequency to 15 minutes for any alert". Unknown types give an empty template.
	 */
	public String buildBlurb() {
		final String blurbFormat;
		final int typeCode = this.getTypeCode();
		switch (typeCode) {
			case 1:
				blurbFormat = "state: {0} has unnoticed changes";
				break;
			case 2:
				blurbFormat = "state: {0} has a problem";
				break;
			case 3:
				blurbFormat = "state: {0} contains {1}";
				break;
			case 4:
				blurbFormat = "state: {0} does not contain {1}";
				break;
			case 5:
				blurbFormat = "state: {0} is unreachable";
				break;
			case 6:
				blurbFormat = "state: no Internet connectivity";
				break;

			case 100:
				blurbFormat = "event: the content of {0} is changed";
				break;
			case 101:
				blurbFormat = "event: the content of {0} changed and now contains {1}";
				break;
			case 102:
				blurbFormat = "event: the content of {0} changed and does not contain {1}";
				break;
			case 103:
				blurbFormat = "event: {0} was checked";
				break;
			case 104:
			case 105:
				blurbFormat = "event: {0} was unreachable";
				break;

			case 500:
				blurbFormat = "check {0}";
				break;
			case 501:
				blurbFormat = "enable {0}";
				break;
			case 502:
				blurbFormat = "disable {0}";
				break;
			case 503:
				blurbFormat = "enable background checks";
				break;
			case 504:
				blurbFormat = "disable background checks";
				break;

			case 505:
				blurbFormat = "enable notifications";
				break;
			case 506:
				blurbFormat = "disable notifications";
				break;

			case 507:
				blurbFormat = "set WiFi frequency to {2}";
				break;
			case 508:
				blurbFormat = "set mobile frequency to {2}";
				break;
			case 509:
				blurbFormat = "set WiFi frequency to {2} for {0}";
				break;
			case 510:
				blurbFormat = "set mobile frequency to {2} for {0}";
				break;
			default:
				blurbFormat = "";
		}

		final String selection = buildSelectionSummary();
		final String arg1 = selection;
		final String arg2 = getQueryText();
		// Lower-cases the first letter so the time reads naturally in the middle of the sentence.
		final String secondsFormatted = TextUtils2.decapitalize(this.frequencySpinner.getHumanReadableTime());
		return MessageFormat.format(blurbFormat, arg1, arg2, secondsFormatted);
	}

	/**
	 * Only the check action (500) takes input values, so only that type shows the headline and the
	 * field list.
	 */
	public void updateInputVisibility() {
		final View inputHead = findViewById(R.id.condition_edit_input_headline);
		if (getTypeCode() == 500) {
			inputHead.setVisibility(View.VISIBLE);
			this.rebuildInputFields(true);
		} else {
			inputHead.setVisibility(View.GONE);
			this.rebuildInputFields(false);
		}
	}

	/**
	 * Finds a saved setting by field name; returns the first match, or null when there is none.
	 */
	public final ParamSetting findParamSetting(final HtmlForm.FormField ff) {
		if (savedParamSettings == null || savedParamSettings.isEmpty()) {
			return null;
		}
		for (ParamSetting ps : savedParamSettings) {
			if (ps.getName().equals(ff.getName())) {
				return ps;
			}
		}
		return null;
	}

	/**
	 * Lists one row per form field of the matching jobs' macros. Fields are merged by name across
	 * jobs, and the first job's field wins. A saved setting for that name is reused so the user's
	 * value and secret flag come back.
	 */
	public final void rebuildInputFields(final boolean showing) {
		ViewGroup inputLayout = (ViewGroup) findViewById(R.id.condition_edit_input);
		inputLayout.removeAllViews();
		if (!showing) {
			return;
		}

		// The list is replaced only when fields are shown; with the service not yet connected it
		// stays empty until a later rebuild.
		paramSettings = new ArrayList<ParamSetting>();

		if (checkerService == null) {
			return;
		}

		final LayoutInflater inflater = LayoutInflater.from(this);

		Set<String> parameterNames = new HashSet<String>();

		Collection<Job> jobs = getMatchingJobs();
		for (final Job job : jobs) {
			final Collection<HtmlForm.FormField> formFields;
			// Reading macro fields fails while the key store is locked; the code then shows the
			// unlock dialog and registers the listener, whose onUnlocked runs this rebuild again,
			// and stops for now.
			try {
				formFields = checkerService.getMacroFields(job);
			} catch (MacroRepository.MacroException e) {
				final MasterPasswordController mpc = new MasterPasswordController(checkerService.getKeyStore(), this);
				checkerService.getKeyStore().addListener(stateListener);
				dialog = mpc.showUnlockDialog(null);
				return;
			}

			// Set when a saved setting for this job is secret; shared by all of this job's rows so
			// unchecking the password box can clear a stored value.
			final AtomicBoolean hasSecret = new AtomicBoolean(false);

			for (final HtmlForm.FormField ff : formFields) {
				final ParamSetting ps0 = findParamSetting(ff);
				final ParamSetting ps;
				// New fields start from the form's default value, and password-type fields start
				// as secret.
				if (ps0 == null) {
					ps = new ParamSetting(ff.getName());
					ps.setDisplayValue(ff.getValue());
					if ("password".equalsIgnoreCase(ff.getType())) {
						ps.setSecret(true);
					}
				} else {
					ps = ps0;
					if (ps.isSecret()) {
						hasSecret.set(true);
					}
				}

				boolean added = parameterNames.add(ps.getName());
				if (!added) {
					continue;
				}

				// Global fields are always enabled.
				if ("global".equals(ff.getType())){
					ps.setEnabled(true);
				}
				paramSettings.add(ps);

				final View content = inflater.inflate(R.layout.element_argument, inputLayout, false);
				((TextView) content.findViewById(R.id.element_argument_name)).setText(ps.getName());

				final CheckBox pwBox = (CheckBox) content.findViewById(R.id.element_argument_pw);
				final EditText valueField = (EditText) content.findViewById(R.id.element_argument_value);

				{
					// Shows the user's saved value first and falls back to the form default.
					if (ps.hasOverwriteWith()) {
						valueField.setText(ps.getOverwriteWith());
					} else if (ps.getDisplayValue() != null) {
						valueField.setText(ps.getDisplayValue());
					}
				}

				final ParamSetting current = ps;
				valueField.addTextChangedListener(new TextWatcher() {

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					// Saving a value keeps the setting in savedParamSettings so the next rebuild
					// restores it; clearing the text removes it again.
					public void afterTextChanged(Editable s) {
						final String newValue = valueField.getText().toString();
						current.setOverwriteWith(newValue);
						if (newValue != null && newValue.length() > 0) {
							savedParamSettings.add(current);
						} else {
							savedParamSettings.remove(current);
						}
					}
				});
				pwBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// do not reveal a stored secret
						if (!isChecked && hasSecret.get()) {
							valueField.setText("");
						}

						// Checking the box masks the input and marks the setting secret; a masked
						// field left empty is filled with the form default.
						final int inputType;
						if (isChecked) {
							inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD;
						} else {
							inputType = 0;
						}
						valueField.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
						current.setSecret(isChecked);
						if (isChecked && valueField.getText().toString().length() == 0
								&& current.getDisplayValue() != null) {
							valueField.setText(current.getDisplayValue());
						}
					}
				});

				// The password box is clicked, which also runs its listener, for secret settings
				// and for names that start "password": "Pass" lower-cases to "pass", a prefix, so
				// it is masked. An empty name also counts as a prefix.
				final String lowerCasePs = ps.getName().toLowerCase(Locale.US);
				if (ps.isSecret()
						|| "password".startsWith(lowerCasePs)
						|| "pw".equals(lowerCasePs)
						|| "passw".equals(lowerCasePs)) {
					pwBox.performClick();
				}

				inputLayout.addView(content);
			}
		}
	}

	/**
	 * Shows one checkbox with a description for each output variable of the current type, or a
	 * notice when the host has no variable support. The whole section is hidden when the type has
	 * no attributes.
	 */
	public final void rebuildVariables() {
		ViewGroup vg = (ViewGroup) findViewById(R.id.condition_edit_variables);
		TextView vgHead = (TextView) findViewById(R.id.condition_edit_variables_headline);
		vg.removeAllViews();

		final LayoutParams licp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		final LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Description lines are indented 30dp, pulled up 5dp toward their checkbox and followed by
		// 10dp of space.
		rlp.setMargins(dpToPx(30), dpToPx(-5), 0, dpToPx(10));
		final Collection<TrackerAttributes.Attribute> attrs = TrackerAttributes.attributesFor(getTypeCode());
		vg.setVisibility(attrs.isEmpty() ? View.GONE : View.VISIBLE);
		vgHead.setVisibility(attrs.isEmpty() ? View.GONE : View.VISIBLE);

		if (!variablesSupported) {
			TextView vgi = new TextView(ConditionEditActivity.this);
			vgi.setText("Variables are not supported by your automation app.");
			vg.addView(vgi);
			return;
		}

		for (final TrackerAttributes.Attribute a : attrs) {
			final CheckBox cb;
			// A new box starts from the mask when one is set, or from the attribute's mandatory
			// default; an existing box keeps its state. Only sensitive attributes can be toggled.
			if (!variableBoxes.containsKey(a)) {
				cb = new CheckBox(ConditionEditActivity.this);
				cb.setChecked(variableBits != -1 ? a.appliesTo(variableBits) : a.mandatory);
			} else {
				cb = variableBoxes.get(a);
			}
			variableBoxes.put(a, cb);
			cb.setText(TrackerAttributes.getTitle(a, ConditionEditActivity.this) + " (" + a.name + ")");
			cb.setEnabled(a.sensitive);

			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// While the mask is still -1, every box shows its mandatory default. The first
					// toggle starts the mask from the boxes' shown states and then sets or clears
					// only this attribute's flags.
					if (variableBits == -1) {
						// Example: with boxes A (flags 1, checked) and B (flags 2, unchecked),
						// checking B first builds 1 from the boxes, then ORs in 2 to give 3.
						variableBits = 0;
						for (final Map.Entry<TrackerAttributes.Attribute, CheckBox> e : variableBoxes.entrySet()) {
							if (e.getValue().isChecked()) {
								variableBits |= e.getKey().flags;
							}
						}
					}
					if (isChecked) {
						variableBits |= a.flags;
					} else {
						variableBits &= ~a.flags;
					}
				}
			});

			vg.addView(cb, licp);
			TextView t = new TextView(ConditionEditActivity.this);
			t.setText(TrackerAttributes.getDescription(a, ConditionEditActivity.this));
			vg.addView(t, rlp);
		}
	}

	/**
	 * Converts dp to pixels and truncates toward zero: 30dp at density 1.5 gives 45, and -5dp
	 * gives -7.
	 */
	public final int dpToPx(float dp) {
		final float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
		return (int) pixels;
	}

	/**
	 * On connect, sets the service reference, then resolves the restored job ids and UUIDs and
	 * starts watching the matching text; on disconnect, clears the reference so the null checks
	 * elsewhere skip service work.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			checkerService = ((CheckerService.LocalBinder) service).getService();
			restoreSelectedJobs();
			watchMatchingText();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			checkerService = null;
		}

		// Each edit of the matching text refreshes the input fields and the label, since both
		// depend on which jobs match.
		public final void watchMatchingText() {
			matchingText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					updateInputVisibility();
					refreshSelectedLabel();
				}
			});
		}

		// Resolves the ids and UUIDs from the bundle into one job set; jobs the service no longer
		// knows are skipped. A null set is replaced by a new one first.
		public final void restoreSelectedJobs() {
			if (jobIds != null) {
				if (selectedJobs == null) {
					selectedJobs = new HashSet<Job>(jobIds.size());
				}
				for (final Integer jobId : jobIds) {
					final Job job = checkerService.findJobById(jobId);
					if (job != null) {
						selectedJobs.add(job);
					}
				}
			}
			if (jobUuids != null) {
				if (selectedJobs == null) {
					selectedJobs = new HashSet<Job>(jobUuids.size());
				}
				for (final UUID uuid : jobUuids) {
					final Job job = checkerService.findJobByUuid(uuid.toString());
					if (job != null) {
						selectedJobs.add(job);
					}
				}
			}
			// update label
			refreshSelectedLabel();
		}
	};

	@Override
	public void onStop() {
		// Dismisses any open picker or unlock dialog so it does not outlive the stopped window.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// The help item opens the help page in a browser chooser; other items go to the
		// superclass.
		if (itemId == R.id.menu_help) {
			String aTitle = getString(R.string.action_help);
			BrowserLauncher.openUrlChooser(this, "http://alerts.example/tasker", aTitle);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
