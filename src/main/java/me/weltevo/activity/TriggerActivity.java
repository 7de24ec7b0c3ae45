/*
 * Lets the user edit the alert trigger conditions for a job and writes them back into the shared
 * TriggerState held by AppState. The conditions are whitelist and blacklist text, change-type
 * flags, a minimum change, and an optional number range tied to a CSS path. loadSettings fills the
 * views from AppState when that state is marked changed, or else from the defaults saved in
 * AppSettings. saveSettings copies the views back into AppState and can also store them as the
 * global default. accept then either returns straight to the caller or, for intents built by
 * createIntent, binds CheckerService, applies the state to the job, reschedules it and returns the
 * state. The number range's CSS path comes from CssActivity through openCssSelector and
 * onActivityResult.
 */
package me.weltevo.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import app.support.AppSettings;
import app.ui.ToolbarActivity;
import app.util.TextUtils2;

import trigger.NumberRange;
import trigger.TriggerState;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import me.weltevo.R;
import me.weltevo.android.SelectableTextView;
import me.weltevo.jobs.AppState;
import me.weltevo.jobs.Job;
import me.weltevo.service.CheckerService;

public class TriggerActivity extends ToolbarActivity {
	public CheckBox additionsCheckbox;
	public CheckBox deletionsCheckbox;
	public CheckBox replacementsCheckbox;
	public CheckBox reversionsCheckbox;
	public CheckBox ignoreVersionCheckbox;

	public TextView blacklistText;
	public SelectableTextView blacklistSelector;
	public TextView whitelistText;
	public SelectableTextView whitelistSelector;

	public TextView numberFromText;
	public TextView numberToText;
	public CheckBox numberCheckbox;

	public CheckBox minimumChangeCheckbox;
	public TextView minimumChangeText;

	/**
	 * CSS path for the number range: read from the stored range in loadSettings, replaced by
	 * CssActivity's result in onActivityResult, and written into the new range by saveSettings.
	 */
	public String cssPath;

	/**
	 * -1 when the intent has no "job" extra; accept then saves the settings globally instead of
	 * only into AppState.
	 */
	public int jobId;
	/**
	 * Decides whether accept applies the state to a running job through CheckerService or just
	 * returns RESULT_OK.
	 */
	public boolean persist;

	public Button trigger_numberArea;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setMenuHelpEnabled(true);
		setAnimateTransitions(true);

		setContentView(R.layout.activity_trigger);
		setTitle(R.string.trigger_title);

		Intent sourceIntent = getIntent();
		jobId = sourceIntent.getIntExtra("job", -1);
		persist = sourceIntent.getBooleanExtra("persist", false);

		whitelistText = (TextView) findViewById(R.id.trigger_whitelist);
		blacklistText = (TextView) findViewById(R.id.trigger_blacklist);
		whitelistSelector = (SelectableTextView) findViewById(R.id.trigger_whitelist_selector);
		blacklistSelector = (SelectableTextView) findViewById(R.id.trigger_blacklist_selector);
		numberCheckbox = (CheckBox) findViewById(R.id.tigger_numberCheckbox);
		numberFromText = (TextView) findViewById(R.id.trigger_number_from);
		numberToText = (TextView) findViewById(R.id.trigger_number_to);

		additionsCheckbox = (CheckBox) findViewById(R.id.trigger_alert_additions);
		deletionsCheckbox = (CheckBox) findViewById(R.id.trigger_alert_deletions);
		replacementsCheckbox = (CheckBox) findViewById(R.id.trigger_alert_replacements);
		reversionsCheckbox = (CheckBox) findViewById(R.id.trigger_alert_reversions);

		minimumChangeCheckbox = (CheckBox) findViewById(R.id.trigger_minimumChangeCheckbox);
		minimumChangeText = (TextView) findViewById(R.id.trigger_minimumChangeText);

		// Registered before loadSettings, so a stored minimum change set into the field there also
		// passes the 0–100 check.
		setupMinimumChangeWatcher();

		ignoreVersionCheckbox = (CheckBox) findViewById(R.id.trigger_ignoreVersionIfFails);

		Button shortcutNext = (Button) findViewById(R.id.trigger_nextButton);
		shortcutNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View argSrc) {
				accept();
			}
		});

		trigger_numberArea = (Button) findViewById(R.id.trigger_numberArea);
		trigger_numberArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCssSelector();
			}
		});

		// Installed before loadSettings, so checking a box there fires these listeners and enables
		// the related fields; a box loaded unchecked fires nothing and its fields keep their
		// layout state.
		setupCheckedListeners();

		loadSettings();
	}

	public final void setupCheckedListeners() {
		numberCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				numberFromText.setEnabled(isChecked);
				numberToText.setEnabled(isChecked);
				trigger_numberArea.setEnabled(isChecked);
			}
		});

		minimumChangeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				minimumChangeText.setEnabled(b);
			}
		});
	}

	public final void loadSettings() {
		AppState state = AppState.getOrCreateInstance();
		TriggerState triggerState = state.getVersionHistory();

		// An unchanged AppState means no edit is in progress, so the state read from AppState
		// above is replaced by the saved default.
		if (!state.isChanged()) {
			triggerState = AppSettings.getInstance(getApplicationContext()).getTriggerState();

			// Without an edited state, start from the saved one with additions and replacements enabled
			triggerState.setFlag(1, true);
			triggerState.setFlag(4, true);
		}

		String whitelist = triggerState.getWhitelist();

		if (whitelist != null) {
			whitelistText.setText(whitelist);
		}

		String blacklist = triggerState.getBlacklist();

		if (blacklist != null) {
			blacklistText.setText(blacklist);
		}

		// Only choice 1 is mapped to a flag; when the flag is clear the selector keeps its own
		// default choice.
		if (triggerState.hasFlag(32)) {
			whitelistSelector.setChoice(1);
		}

		if (triggerState.hasFlag(64)) {
			blacklistSelector.setChoice(1);
		}

		additionsCheckbox.setChecked(triggerState.hasFlag(1));
		deletionsCheckbox.setChecked(triggerState.hasFlag(2));
		replacementsCheckbox.setChecked(triggerState.hasFlag(4));
		reversionsCheckbox.setChecked(triggerState.hasFlag(8));

		// Bound after the boxes are checked so the first warning update sees the loaded flags;
		// later updates come from click listeners, not from setChecked calls.
		bindConditionBoxes(additionsCheckbox, deletionsCheckbox, replacementsCheckbox, reversionsCheckbox);

		ignoreVersionCheckbox.setChecked(triggerState.hasFlag(16));

		// saveSettings stores -1 for a disabled minimum change, so any value of zero or less
		// leaves the box unchecked and the field empty.
		if (triggerState.getMinimumChange() > 0) {
			minimumChangeCheckbox.setChecked(true);
			minimumChangeText.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(triggerState.getMinimumChange()));
		}

		String numberString = triggerState.getNumberRange();

		// A non-null range string is the JSON that saveSettings writes with toJson; either bound
		// may be absent and is then left blank.
		if (numberString != null) {
			numberCheckbox.setChecked(true);
			NumberRange range = NumberRange.parse(numberString);

			cssPath = range.getCssPath();

			NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());

			if (range.getFrom() != null) {
				numberFromText.setText(format.format(range.getFrom()));
			}

			if (range.getTo() != null) {
				numberToText.setText(format.format(range.getTo()));
			}
		}
	}

	public final void bindConditionBoxes(CheckBox ... boxes) {
		// One listener is shared by all boxes, so clicking any of them rechecks the whole group.
		View.OnClickListener onClickListener = view -> onConditionBoxClicked(boxes, view);

		for (CheckBox box : boxes) {
			box.setOnClickListener(onClickListener);
		}

		updateWarningVisibility(boxes);
	}

	private void onConditionBoxClicked(CheckBox [] boxes, View view) {
		updateWarningVisibility(boxes);
	}

	@Override
	public void onPause() {
		// Dismisses any dialog either selector has open before the activity pauses.
		if (whitelistSelector.getOpenedDialog() != null) {
			whitelistSelector.getOpenedDialog().dismiss();
		}

		if (blacklistSelector.getOpenedDialog() != null) {
			blacklistSelector.getOpenedDialog().dismiss();
		}

		super.onPause();
	}

	public final void updateWarningVisibility(CheckBox ... boxes) {
		boolean hasCheckedBox = false;

		for (CheckBox box : boxes) {
			// ORs every box, so the warning shows only when none is checked; INVISIBLE keeps the
			// warning's layout space.
			hasCheckedBox |= box.isChecked();
		}

		findViewById(R.id.trigger_alert_diff_conditions_warning).setVisibility(hasCheckedBox ? View.INVISIBLE : View.VISIBLE);
	}

	public final void setupMinimumChangeWatcher() {
		minimumChangeText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String text = charSequence.toString();

				// Empty text is allowed so the user can clear the field, and it stops the reset
				// below from re-entering this check.
				if (charSequence.length() == 0) {
					return;
				}

				// -1 makes unparsable text fall into the reset: "abc" fails to parse and stays -1,
				// "150" parses above 100, and both clear the field.
				double value = -1D;

				try {
					value = TextUtils2.parseLocalizedNumber(text, Locale.getDefault());
				} catch (ParseException ignored) {

				}

				if (value < 0 || value > 100) {
					minimumChangeText.setText("");
				}

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

	public final void saveSettings(boolean saveGlobally) {
		String whitelist = whitelistText.getText().toString();
		String blacklist = blacklistText.getText().toString();

		// Blank or whitespace-only lists become null, which loadSettings skips when filling the
		// fields.
		if (whitelist.trim().length() <= 0) {
			whitelist = null;
		}

		if (blacklist.trim().length() <= 0) {
			blacklist = null;
		}

		AppState appState = AppState.getOrCreateInstance();
		// Edits the AppState instance in place; setVersionHistory below stores the same object
		// back.
		TriggerState triggerState = appState.getVersionHistory();
		triggerState.setWhitelist(whitelist);
		triggerState.setBlacklist(blacklist);

		// Flag bits: 1 additions, 2 deletions, 4 replacements, 8 reversions,
		// 16 ignore version if fails, 32 whitelist selector, 64 blacklist selector
		triggerState.setFlag(32, this.whitelistSelector.getChoice() == 1);
		triggerState.setFlag(64, this.blacklistSelector.getChoice() == 1);

		triggerState.setFlag(1, additionsCheckbox.isChecked());
		triggerState.setFlag(2, deletionsCheckbox.isChecked());
		triggerState.setFlag(4, replacementsCheckbox.isChecked());
		triggerState.setFlag(8, reversionsCheckbox.isChecked());
		triggerState.setFlag(16, ignoreVersionCheckbox.isChecked());

		Locale locale = Locale.getDefault();

		// An empty bound is left unset, so entering only "10" in the from field gives a range with
		// no upper limit.
		if (numberCheckbox.isChecked()) {
			NumberRange range = new NumberRange();

			String fromString = numberFromText.getText().toString();
			String toString = numberToText.getText().toString();

			range.setCssPath(cssPath);

			if (fromString.length() > 0) {
				try {
					range.setFrom(TextUtils2.parseLocalizedNumber(fromString, locale));
				} catch (ParseException e) {
					throw new Error(e); // assert
				}
			}

			if (toString.length() > 0) {
				try {
					range.setTo(TextUtils2.parseLocalizedNumber(toString, locale));
				} catch (ParseException e) {
					throw new Error(e); // assert
				}
			}

			triggerState.setNumberRange(range.toJson());
		} else {
			triggerState.setNumberRange(null);
		}

		String minimumChange = minimumChangeText.getText().toString();

		// Stays -1 when the box is unchecked or the field is empty, which loadSettings reads as
		// disabled.
		double minimumChangeValue = -1D;

		if (minimumChangeCheckbox.isChecked() && !minimumChange.isEmpty()) {
			try {
				minimumChangeValue = TextUtils2.parseLocalizedNumber(minimumChange, locale);
			} catch (ParseException e) {
				throw new Error(e); // assert
			}
		}

		triggerState.setMinimumChange(minimumChangeValue);

		// Marking the state changed makes the next loadSettings read this state instead of the
		// saved default.
		appState.setVersionHistory(triggerState);
		appState.setChanged(true);

		// Only a global save overwrites the default that loadSettings uses when no edit is in
		// progress.
		if (saveGlobally) {
			AppSettings.getInstance(getApplicationContext()).saveTriggerState(triggerState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trigger, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back keeps the edits in AppState but never saves them globally.
		saveSettings(false);
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; a cancelled or empty result keeps the previous path.
		if (resultCode == RESULT_OK && data != null) {
			cssPath = data.getStringExtra("css");
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem argItem) {
		if (argItem.getItemId() == R.id.trigger_menu_accept) {
			accept();
			return true;
		} else if (argItem.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (argItem.getItemId() == R.id.menu_help) {
			HelpActivity.startHelp(this, "conditions");
			return true;
		}else {
			return super.onOptionsItemSelected(argItem);
		}
	}

	public void accept() {
		if (persist) {
			saveSettings(false);
			CheckerService.startAndBind(this, new SettingsConnection());
		} else {
			// With no job, the edited conditions become the saved default for later edits.
			saveSettings(jobId == -1);
			setResult(RESULT_OK);
			finish();
		}
	}

	public void openCssSelector() {
		Intent cssIntent = new Intent(this, CssActivity.class);
		cssIntent.putExtra("job", jobId);
		cssIntent.putExtra("mode", CssActivity.JobMode.SELECT_NUMBER);
		cssIntent.putExtra("css", cssPath);
		// The SELECT_NUMBER ordinal serves as the request code; the current path is passed so the
		// selector can start from it.
		startActivityForResult(cssIntent, CssActivity.JobMode.SELECT_NUMBER.ordinal());
	}

	/**
	 * Puts the given state into AppState and marks it changed, so loadSettings shows it instead of
	 * the saved default; persist routes accept through CheckerService.
	 */
	public static Intent createIntent(Context context, int jobId, TriggerState state) {
		AppState appState = AppState.getOrCreateInstance();
		appState.setVersionHistory(state);
		appState.setChanged(true);
		Intent intent = new Intent(context, TriggerActivity.class);
		intent.putExtra("job", jobId);
		intent.putExtra("persist", true);
		return intent;
	}

	public class SettingsConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// Runs once the bind started in accept completes; it applies the edited state to the
			// job with this jobId and reschedules that job.
			CheckerService checker = ((CheckerService.LocalBinder) arg1).getService();
			Job job = checker.findJobById(jobId);

			// Save changes
			TriggerState s = AppState.getOrCreateInstance().getVersionHistory();
			s.applyTo(job);
			checker.reschedule(job);

			// Inform user
			Toast.makeText(getApplicationContext(), R.string.tracker_settings_saved, Toast.LENGTH_SHORT).show();

			// No longer needed
			unbindService(this);

			Intent returnIntent = new Intent();
			// The caller gets the applied state under "triggerSettings" along with RESULT_OK.
			returnIntent.putExtra("triggerSettings", s);
			setResult(RESULT_OK, returnIntent);

			// Finish activity
			finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {}
	}
}
