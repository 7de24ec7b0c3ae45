/*
 * Intercepts changes to a frequency ListPreference bound by FrequencyDialog.bindPreference.
 * Choosing a preset entry selects it and resets the custom slot label; choosing the custom slot or
 * an unknown value opens a FrequencyDialog instead, whose FrequencyConfirmListener later stores
 * the result.
 */
package me.weltevo.android;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;

import app.support.AnalyticsLogger;

// OnPreferenceChangeListener
class FrequencyPreferenceListener implements Preference.OnPreferenceChangeListener {
	final Preference.OnPreferenceChangeListener delegate;
	final int index;
	final Context context;
	final String summary, title;
	/**
	 * Set by FrequencyConfirmListener around its re-dispatch so that call skips the dialog logic
	 * below.
	 */
	private boolean updating;
	
	public FrequencyPreferenceListener(Preference.OnPreferenceChangeListener delegate, int index,
			Context context, String summary, String title) {
		this.delegate = delegate;
		this.index = index;
		this.context = context;
		this.summary = summary;
		this.title = title;
	}
	
	void setUpdating(boolean updating) {
		this.updating = updating;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (delegate != null && !delegate.onPreferenceChange(preference, newValue)) {
			return false;
		}
		if (updating) return true;
		ListPreference listPreference = (ListPreference)preference;
		int newIdx = listPreference.findIndexOfValue(newValue.toString());
		// A non-numeric value throws NumberFormatException here.
		int newSecs = Integer.valueOf(newValue.toString());
		if (newSecs > 0) {
			AnalyticsLogger.logFrequencySetting(listPreference.getKey(), newValue.toString(), newSecs);
		}
		if (newIdx == index || newIdx == -1 || newIdx == -2) {
			FrequencyDialog dialog = new FrequencyDialog(context);
			dialog.setTitle(title);
			dialog.setCallback(new FrequencyConfirmListener(this, listPreference, preference));
			dialog.show();
			dialog.setSeconds(Integer.parseInt(listPreference.getValue()));
			// Returning false keeps the list from storing the custom slot's current value; the
			// dialog's confirm path stores the chosen one.
			return false;
		} else {
			listPreference.setValueIndex(newIdx);
			FrequencyDialog.updateEntry(context, listPreference, index, summary);
			return true;
		}
	}
}
