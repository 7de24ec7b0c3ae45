/*
 * Builds an alert dialog for picking a repeat interval as an amount (1 to 999) times a unit chosen
 * from a spinner, and reports the total in seconds. Picker changes and spinner selections update
 * amount and recompute a summary of two rates derived from the interval. Callers set a callback
 * and an initial value with setSeconds; the positive button commits the picker, dismisses and
 * calls onConfirm. Static helpers format an interval as text and turn one ListPreference entry
 * into a custom slot whose label shows its current interval.
 */
package me.weltevo.android;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import app.util.Logger2;
import me.weltevo.R;

public class FrequencyDialog extends AlertDialog.Builder implements AdapterView.OnItemSelectedListener {
	/**
	 * Seconds per unit, in the spinner's item order; index 0 is one second, so every interval
	 * divides evenly by at least one unit.
	 */
	private static final int[] unitSeconds = { //
		1, // second
		60, // minute
		3600, // hour
		86400, // day
		604800 // week
	};
	private final Context context;
	private final String summaryFormat;
	private TextView summaryView;
	private View contentView;
	private Spinner unitSpinner;
	private NumberPicker numberPicker;
	private FrequencyDialogCallback callback;
	private int amount;
	private Observer observer;
	
	public FrequencyDialog(Context context) {
		super(context);
		this.context = context;
		summaryFormat = context.getString(R.string.dialog_freq_summary);
		// content
		contentView = LayoutInflater.from(context).inflate(R.layout.dialog_freq, null);
		// unit
		unitSpinner = (Spinner)contentView.findViewById(R.id.dialog_freq_unit);
		unitSpinner.setOnItemSelectedListener(this);
		// summary
		summaryView = (TextView)contentView.findViewById(R.id.dialog_freq_summary);
		// number
		ViewGroup numberStub = (LinearLayout)contentView.findViewById(R.id.dialog_freq_number_stub);
		setupNumberPicker(context, numberStub);
		// finish
		setView(contentView);
		setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without losing focus, a value typed into the picker may not have reached amount
				// yet, so computeSeconds would read the old one.
				numberPicker.clearFocus(); // to ensure it's commited
				dialog.dismiss();
				if (callback != null) {
					int seconds = computeSeconds();
					callback.onConfirm(dialog, seconds);
				}
			}
		});
		setNegativeButton(R.string.negative_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.onCancel(dialog);
				}
			}
		});
	}
	
	public static void updateEntry(Context context, ListPreference p, int index, String summary) {
		decorateEntry(context, p, index, summary);
	}
	
	public static void appendIntervalText(Context context, int seconds, Appendable out) {
		try {
			// -2 shows the last label of the frequencies array instead of a count and unit.
			if (seconds == -2) {
				String[] a = context.getResources()
						.getStringArray(R.array.frequencies);
				out.append(a[a.length - 1]);
			} else {
				// e.g. 7200 picks hours (index 2) and s = 2, giving the localized "every 2" phrase
				// followed by the unit name.
				int i = findUnitIndex(seconds);
				int s = seconds / unitSeconds[i];
				out.append(context.getString(R.string.dialog_freq_every));
				out.append(" ");
				out.append(String.valueOf(s));
				out.append(" ");
				out.append(context.getResources().
						getStringArray(R.array.time_units)[i]);
			}
		} catch (Throwable t) {
			Logger2.logError(7377361411L, "timeinfo", t);
		}
	}
	
	/**
	 * Tries units from largest down and returns the first that divides evenly; since 1 divides any
	 * int, the result is in 0..4. e.g. 90 is not a multiple of 60, so it stays in seconds.
	 */
	private static int findUnitIndex(int seconds) {
		for (int i = unitSeconds.length - 1; i >= 0; i--) {
			if (seconds % unitSeconds[i] == 0) {
				return i;
			}
		}
		return -1;
	}
	
	public static void bindPreference(Context context, String preferenceTitle, Preference p,
			int selectedIndex) {
		ListPreference listPreference = (ListPreference)p;
		// The base label is read before decoration, so on first binding the listener keeps it
		// undecorated for later rebuilds.
		String summary = listPreference.getEntries()[selectedIndex].toString();
		decorateEntry(context, listPreference, selectedIndex, summary);
		// Wraps any existing change listener so it still runs first and can veto the change.
		Preference.OnPreferenceChangeListener delegate = p.getOnPreferenceChangeListener();
		p.setOnPreferenceChangeListener(new FrequencyPreferenceListener(delegate,
				selectedIndex, context, summary, preferenceTitle));
	}
	
	/**
	 * Whole values or values of 30 and more print as truncated integers; smaller ones keep one to
	 * three decimals by size, and below 0.001 the result is "0". e.g. 0.5 gives "0.5", 729.6 gives
	 * "729".
	 */
	private static String formatDecimal(double value) {
		String format;
		int cast = (int)value;
		if (value == cast || value >= 30) {
			format = String.valueOf(cast);
		} else if (value >= 0.1) {
			format = String.format(Locale.getDefault(), "%.1f", value);
		} else if (value >= 0.01) {
			format = String.format(Locale.getDefault(), "%.2f", value);
		} else if (value >= 0.001) {
			format = String.format(Locale.getDefault(), "%.3f", value);
		} else {
			format = "0";
		}
		return format;
	}
	
	private static void decorateEntry(Context context, ListPreference listPreference,
			int selectedIndex, String summary) {
		CharSequence[] entries = listPreference.getEntries();
		StringBuilder b = new StringBuilder(32);
		b.append(summary);
		// The interval suffix is added only while the stored value equals this slot's entry value,
		// i.e. while the custom slot is selected; the label then ends with "...".
		if (listPreference.getValue() != null &&
				listPreference.getValue().toString()
				.equals(listPreference.getEntryValues()[selectedIndex].toString())) {
			int interval = Integer.parseInt(listPreference.getEntryValues()[selectedIndex]
					.toString());
			b.append(" (");
			appendIntervalText(context, interval, b);
			b.append(")");
		}
		b.append("...");
		entries[selectedIndex] = b;
		listPreference.setEntries(entries);
	}
	
	private int computeSeconds() {
		int unitIdx = unitSpinner.getSelectedItemPosition();
		// The multipliers mirror unitSeconds by spinner position; the largest, 999 weeks, is
		// 604195200 seconds and fits in an int.
		if (amount == -1) return -1;
		switch (unitIdx) {
		case 4: return amount * 604800;
		case 3: return amount * 86400;
		case 2: return amount * 3600;
		case 1: return amount * 60;
		default: return amount;
		}
	}
	
	@TargetApi(11) private void setupNumberPicker(Context context, ViewGroup numberStub) {
		// basis
		numberPicker = new NumberPicker(context);
		numberPicker.setMinValue(1);
		numberPicker.setMaxValue(999);
		numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				amount = newVal;
				updateSummary();
			}
		});
		// Pushes amount into the picker; setSeconds calls it directly with null arguments.
		observer = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				numberPicker.setValue(amount);
			}
		};
		numberPicker.requestFocus();
		numberStub.addView(numberPicker);
	}
	
	public void setCallback(FrequencyDialogCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Positive seconds split into the largest unit that divides them, e.g. 1209600 gives 2 weeks;
	 * zero or negative falls back to 1 minute.
	 */
	public void setSeconds(int seconds) {
		int unit;
		if (seconds > 0) {
			unit = findUnitIndex(seconds);
			amount = seconds / unitSeconds[unit];
		} else {
			amount = 1;
			unit = 1;
		}
		unitSpinner.setSelection(unit);
		observer.update(null, null);
		updateSummary();
	}
	
	// OnItemSelectedListener
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		updateSummary();
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	private void updateSummary() {
		int secs = computeSeconds();
		String d, m;
		
		if (secs <= 0) {
			d = m = "-";
		} else {
			// e.g. 3600 seconds gives d = 24 and m = 2626560 / 3600 = 729.6, shown as "729";
			// non-positive intervals show "-" for both.
			d = formatDecimal(86400d / secs);
			m = formatDecimal(2626560d / secs);
		}
		String summary = MessageFormat.format(summaryFormat, d, m);
		summaryView.setText(summary);
	}
	
	public interface FrequencyDialogCallback {
		/**
		 * @param dialog
		 * @param seconds
		 * the chosen interval in seconds, or -1
		 */
		void onConfirm(DialogInterface dialog, int seconds);
		void onCancel(DialogInterface dialog);
	}
}
