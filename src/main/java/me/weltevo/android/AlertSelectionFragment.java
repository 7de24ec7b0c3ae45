/*
 * Lets the user choose which jobs apply. The choices are all jobs, jobs matching a text query, or
 * an explicit set picked in a dialog, and an include-disabled flag applies to each. The matcher in
 * the arguments is mapped onto the radio buttons and fields once by restoreState. Stored IDs and
 * GUIDs become Job objects in loadSelectedJobs, which needs both the inflated views and the
 * CheckerService, whichever arrives last. The control listeners and the dialog's OK button call
 * notifySelectionChanged, which redraws the summary and tells the host listener. createJobSelector
 * turns the current controls back into a JobSelector. A null selectedJobs means every job was
 * chosen in the dialog.
 */
package me.weltevo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.db.IconCache;
import me.weltevo.R;
import me.weltevo.jobs.IJobMatcher;
import me.weltevo.jobs.Job;
import me.weltevo.jobs.JobSelector;
import me.weltevo.service.CheckerService;
import app.ui.JobListAdapter;

/**
 * Fragment containing a drop-in UI (list of alerts) for selection and
 * configuration of a set of alerts.
 */
public class AlertSelectionFragment extends Fragment {

	/**
	 * The matcher is stored under "matcher" only when non-null; restoreState reads that key and
	 * treats its absence as the use-all mode.
	 */
	public static AlertSelectionFragment newInstance(IJobMatcher matcher) {
		final AlertSelectionFragment fragment = new AlertSelectionFragment();

		Bundle args = new Bundle();
		if (null != matcher) {
			args.putSerializable("matcher", matcher);
		}
		fragment.setArguments(args);

		return fragment;
	}

	public static AlertSelectionFragment newInstance() {
		return newInstance(null);
	}

	public TextView summaryText;
	public CheckBox includeDisabledCheck;
	public RadioButton useAllRadio;
	public RadioButton useMatchingRadio;
	public RadioButton useSelectRadio;
	public TextView queryText;
	public Button selectButton;
	public CheckerService checkerService;

	// Job IDs to initially select
	public Set<Integer> jobIds;

	// Job GUIDs to initially select
	public Set<UUID> jobGuids;

	public Set<Job> selectedJobs;
	public SelectionListener listener;
	public AlertDialog dialog;

	/**
	 * Implemented by the host; onAttach picks it up only when the attached context implements it.
	 */
	public static interface SelectionListener {
		public void onSelectionChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts as an empty set rather than null, so select mode with nothing loaded counts as an
		// explicit empty selection, not as every job.
		selectedJobs = new HashSet<>();

		// restore state from instance saving
		if (savedInstanceState != null) {
			// Only GUIDs are saved, never numeric IDs, so after recreation loadSelectedJobs
			// rebuilds the selection from jobGuids alone; a malformed string makes UUID.fromString
			// throw.
			final ArrayList<String> guidArray = savedInstanceState.getStringArrayList("selected_alert_guids");
			if (null != guidArray) {
				jobGuids = new HashSet<>();
				for (String guid : guidArray) {
					jobGuids.add(UUID.fromString(guid));
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save GUIDs of the jobs to select
		if (null != jobGuids && !jobGuids.isEmpty()) {
			final ArrayList<String> guidBundle = new ArrayList<>();
			for (UUID guid : jobGuids) {
				guidBundle.add(guid.toString());
			}
			outState.putStringArrayList("selected_alert_guids", guidBundle);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_alert_selection, container, false);
		summaryText = (TextView) view.findViewById(R.id.alert_selection_summary);
		includeDisabledCheck = (CheckBox) view.findViewById(R.id.alert_selection_include_disabled);
		useAllRadio = (RadioButton) view.findViewById(R.id.alert_selection_use_all);
		useMatchingRadio = (RadioButton) view.findViewById(R.id.alert_selection_use_matching);
		useSelectRadio = (RadioButton) view.findViewById(R.id.alert_selection_use_select);
		queryText = (TextView) view.findViewById(R.id.alert_selection_query);
		selectButton = (Button) view.findViewById(R.id.alert_selection_select);

		// Arguments are applied only on first creation, so a recreated fragment does not reset its
		// controls from the original matcher.
		if (savedInstanceState == null)
			restoreState(getArguments());
		// Attached after restoreState, so the setChecked and setText calls made there fire no
		// notifications; the first summary comes from loadSelectedJobs.
		setupListeners();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		selectedJobs = null;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Without a listener, changes still update the summary but nobody else is told.
		if (activity instanceof SelectionListener)
			this.listener = (SelectionListener) activity;
	}

	public final void setupListeners() {
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showJobSelectionDialog();
			}
		});
		queryText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				notifySelectionChanged();
			}
		});
		// Acts only on the radio that became checked. It unchecks the other two, enables the query
		// field only in matching mode and enables the select button only in select mode.
		CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The setChecked(false) calls below re-enter this method and stop here, so each
				// switch notifies only once.
				if (!isChecked)
					return;
				if (useAllRadio == buttonView) {
					useSelectRadio.setChecked(false);
					useMatchingRadio.setChecked(false);
					queryText.setEnabled(false);
					selectButton.setEnabled(false);
				} else if (useMatchingRadio == buttonView) {
					useSelectRadio.setChecked(false);
					useAllRadio.setChecked(false);
					queryText.setEnabled(true);
					selectButton.setEnabled(false);
				} else if (useSelectRadio == buttonView) {
					useMatchingRadio.setChecked(false);
					useAllRadio.setChecked(false);
					queryText.setEnabled(false);
					selectButton.setEnabled(true);
				}
				notifySelectionChanged();
			}
		};
		useAllRadio.setOnCheckedChangeListener(checkedListener);
		useMatchingRadio.setOnCheckedChangeListener(checkedListener);
		useSelectRadio.setOnCheckedChangeListener(checkedListener);
		includeDisabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				notifySelectionChanged();
			}
		});
	}

	/**
	 * Creates selector for currently selected list of Jobs.
	 * 
	 * Returns null if no selection mode is chosen.
	 */
	public JobSelector createJobSelector() {
		final boolean includeDisabled = includeDisabledCheck.isChecked();
		if (useAllRadio.isChecked()) {
			return JobSelector.matchAll(includeDisabled);
		}
		if (useSelectRadio.isChecked()) {
			// Only GUIDs reach the selector, so explicitly chosen jobs are matched by GUID and not
			// by numeric ID.
			// A null selection means every job was chosen in the dialog.
			if (null == selectedJobs) {
				return JobSelector.matchAll(includeDisabled);
			}
			final Set<UUID> ids = new HashSet<>();
			for (Job job : selectedJobs) {
				ids.add(job.getGuid());
			}
			return JobSelector.ofUuids(ids, includeDisabled);
		}
		if (useMatchingRadio.isChecked()) {
			// The query goes in exactly as typed, including an empty string.
			return JobSelector.ofQuery(queryText.getText().toString(), includeDisabled);
		}
		// Reached when no radio is checked, e.g. when restoreState received a matcher that is
		// neither match-all nor a JobSelector.
		return null;
	}

	/**
	 * Returns the live set; null means every job was chosen in the dialog.
	 */
	public Set<Job> getSelectedJobs() {
		return selectedJobs;
	}

	public final void loadSelectedJobs() {
		// IDs and GUIDs are merged into the existing set without clearing it; entries with no
		// matching job are skipped silently.
		if (jobIds != null) {
			if (selectedJobs == null)
				selectedJobs = new HashSet<>(jobIds.size());
			for (Integer id : jobIds) {
				final Job j = checkerService.findJobById(id);
				if (null != j) {
					selectedJobs.add(j);
				}
			}
		}
		if (jobGuids != null) {
			if (selectedJobs == null)
				selectedJobs = new HashSet<>(jobGuids.size());
			for (final UUID guid : jobGuids) {
				final Job j = checkerService.findJobByUuid(guid.toString());
				if (null != j) {
					selectedJobs.add(j);
				}
			}
		}
		// updateSummary writes to summaryText, so this must run after onCreateView.
		updateSummary();
	}

	public final void restoreState(Bundle args) {
		IJobMatcher state = (IJobMatcher) args.getSerializable("matcher");
		if (state != null) {
			includeDisabledCheck.setChecked(state.isMatchingEnabled());
			if (state.isMatchAll()) {
				useAllRadio.setChecked(true);
				queryText.setEnabled(false);
				selectButton.setEnabled(false);
			} else if (state instanceof JobSelector) {
				JobSelector javaState = (JobSelector) state;
				// Exact-only selectors mean an explicit list; their IDs and GUIDs are kept for
				// loadSelectedJobs to resolve.
				if (javaState.isExactOnly()) {
					useSelectRadio.setChecked(true);
					jobIds = javaState.getIds();
					jobGuids = javaState.getUuids();
					queryText.setEnabled(false);
				} else {
					useMatchingRadio.setChecked(true);
					queryText.setText(javaState.getQuery());
					selectButton.setEnabled(false);
				}
			}
		} else {
			useAllRadio.setChecked(true);
			queryText.setEnabled(false);
			selectButton.setEnabled(false);
		}
		// If the service is not set yet, setCheckerService does the loading when it arrives.
		if (null != checkerService) {
			loadSelectedJobs();
		}
	}

	public boolean isMatchingSelected() {
		return useMatchingRadio.isChecked();
	}

	public final void notifySelectionChanged() {
		// updateSummary calls getString, which needs the fragment attached; listener callbacks can
		// arrive after detaching.
		if (!isAdded()) {
			return;
		}
		updateSummary();
		if (listener != null)
			listener.onSelectionChanged();
	}

	/**
	 * Shows and manages job selection dialog.
	 */
	public final void showJobSelectionDialog() {
		List<Job> allJobs = checkerService.getAllJobs();
		// The adapter receives a copy of all jobs as its working list alongside the full list.
		List<Job> jobs = new ArrayList<Job>(allJobs.size());
		jobs.addAll(allJobs);
		JobListAdapter jobListAdapter = new JobListAdapter(getActivity(), R.layout.element_checkjob, jobs,
				allJobs, checkerService, IconCache.getInstance(getActivity()));
		final RecycleBinDialog selectionDialog = new RecycleBinDialog(getActivity(), jobListAdapter);
		selectionDialog.setIncludeDisabled(includeDisabledCheck.isChecked());
		// A null selection means every job, so the dialog opens with all jobs checked.
		if (selectedJobs != null)
			selectionDialog.setSelectedJobs(selectedJobs);
		else
			selectionDialog.setAllSelected(true);

		selectionDialog.setPositiveButton(R.string.positive_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// "All selected" is stored as null rather than a set, so createJobSelector
						// returns matchAll and the summary shows the any-alert text.
						selectedJobs = selectionDialog.isAllSelected() ? null : selectionDialog.getSelectedJobs();
						// Keep the GUIDs in step with the dialog so they survive recreation.
						jobGuids = new HashSet<>();
						// When all jobs were chosen, the GUIDs come from allJobs. A recreated
						// fragment therefore restores an explicit set holding every current job
						// rather than null.
						for (Job job : null != selectedJobs ? selectedJobs : allJobs) {
							jobGuids.add(job.getGuid());
						}
						// If this changes the checkbox, its listener also calls
						// notifySelectionChanged, so the listener can be told twice.
						includeDisabledCheck.setChecked(selectionDialog.isIncludeDisabled());
						notifySelectionChanged();
					}
				});

		// Kept so onDestroy can dismiss it.
		dialog = selectionDialog.show();
	}

	public void setCheckerService(CheckerService service) {
		this.checkerService = service;
		// Loads only once the fragment is attached and its views exist; otherwise restoreState
		// does the loading after inflation.
		if (service != null && getActivity() != null && summaryText != null) {
			loadSelectedJobs();
		}
	}

	/**
	 * Puts ", " between names and " or " before the last, e.g. {A, B, C} gives "A, B or C". The
	 * order follows the set's iteration, and an empty set gives "".
	 */
	public final String describeJobs(Set<Job> jobs) {
		StringBuilder summary = new StringBuilder(64);
		boolean first = true;
		for (Iterator<Job> it = jobs.iterator(); it.hasNext();) {
			Job j = it.next();
			if (first) {
				first = false;
			} else {
				if (it.hasNext())
					summary.append(", ");
				else
					summary.append(" or ");
			}
			summary.append(j.getName());
		}
		return summary.toString();
	}

	public final String describeSelection() {
		boolean includeDisabled = includeDisabledCheck.isChecked();
		String summary;
		// Select mode with a null selection means every job, so it gets the same any-alert text as
		// use-all mode.
		if (useAllRadio.isChecked() || (useSelectRadio.isChecked() && null == selectedJobs)) {
			summary = getString(includeDisabled ? R.string.alert_selection_any_alert
					: R.string.alert_selection_any_enabled_alert);
		} else if (useMatchingRadio.isChecked()) {
			summary = MessageFormat.format(getString(R.string.alert_selection_alerts_matching), queryText
					.getText().toString());
		} else {
			int size = selectedJobs != null ? selectedJobs.size() : 0;
			// One or two jobs are listed by name. Zero or more than two are shown as a count, e.g.
			// five jobs produce the number-format text with 5.
			if (size > 0 && size <= 2) {
				summary = describeJobs(selectedJobs);
			} else {
				summary = MessageFormat.format(getString(R.string.alert_selection_alert_number), size);
			}
			// Select mode returns here, without the matched-versus-total suffix.
			return summary;
		}
		// For all and matching modes, counts how many of the service's jobs the selector matches,
		// e.g. 3 of 10, and appends that to the text.
		if (null != checkerService) {
			JobSelector selector = createJobSelector();
			if (null != selector) {
				List<Job> jobs = checkerService.getAllJobs();
				int matching = 0;
				for (Job job : jobs) {
					if (selector.matches2(job)) {
						matching++;
					}
				}
				summary += " " + MessageFormat.format(getString(R.string.alert_selection_number_vs_total), matching,
						jobs.size());
			}
		}
		return summary;
	}

	public final void updateSummary() {
		final String selectionDesc = describeSelection();
		final String summary = getString(R.string.alert_selection_selected) + " " + selectionDesc;
		summaryText.setText(summary);
	}
}
