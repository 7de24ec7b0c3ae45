/*
 * A settings-screen entry that stores a time of day as minutes after midnight. The framework calls
 * onCreateDialogView to build the TimePicker before onBindDialogView loads hour and minute into
 * it. On a positive close, onDialogClosed copies the picker back into the fields and persists
 * hour*60+minute. onSetInitialValue splits a stored or default value into the same two fields, and
 * getSummary renders them as HH:MM.
 */
package me.weltevo.android.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

import me.weltevo.R;

/**
 * A {@link DialogPreference} that displays a {@link TimePicker} as a dialog and
 * stores the selected time of the day as an integer number of the form
 * "hour*60+minute". This is the number of minutes after midnight.
 */
public class TimePreference extends DialogPreference {

	public int hour, minute;
	public TimePicker picker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(R.string.dlg_set_time);
	}

	public int getMinuteOfDay() {
		return hour * 60 + minute;
	}

	@Override
	public CharSequence getSummary() {
		return String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
	}

	@Override
	public void onBindDialogView(View v) {
		super.onBindDialogView(v);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
	}

	@Override
	public View onCreateDialogView() {
		picker = new TimePicker(getContext());
		return (picker);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			hour = picker.getCurrentHour();
			minute = picker.getCurrentMinute();

			// This local shadows the field, so from here on minute means the minute of the day,
			// not the picker's minute.
			int minute = getMinuteOfDay();
			// The fields already hold the new time and notifyChanged still runs, but the value is
			// persisted only if the change listener accepts it.
			if (callChangeListener(minute)) {
				persistInt(minute);
			}
			notifyChanged();
		}
	}

	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		// 480 = 08:00
		return a.getInteger(index, 480);
	}

	@Override
	public void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		int minute = restorePersistedValue ? getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue) : (Integer) defaultValue;
		// Wraps values of a day or more, e.g. 1500 becomes 60, which is 01:00.
		minute = minute % (24 * 60);
		hour = (minute / 60);
		// Example: 500 gives hour 8 and minute 500-480 = 20.
		this.minute = minute - hour * 60;
	}
}
