/*
 * Applies the interval chosen in a FrequencyDialog to the list preference whose
 * FrequencyPreferenceListener opened it. The list selects a preset entry when one holds the same
 * seconds; otherwise the outer listener's custom slot takes the new value. The change is then
 * re-dispatched through the preference's change listener while the outer listener is flagged as
 * updating.
 */
package me.weltevo.android;

import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;

class FrequencyConfirmListener implements FrequencyDialog.FrequencyDialogCallback {
	ListPreference listPreference;
	Preference originalPreference;
	final FrequencyPreferenceListener outer;
	
	public FrequencyConfirmListener(FrequencyPreferenceListener outer, ListPreference listPreference,
			Preference originalPreference) {
		this.outer = outer;
		this.listPreference = listPreference;
		this.originalPreference = originalPreference;
	}
	@Override
	public void onConfirm(DialogInterface dialog, int value) {
		String valueString = String.valueOf(value);
		int newIdx = listPreference.findIndexOfValue(valueString);
		// No preset matches, or only the custom slot does: e.g. 7200 with no "7200" entry
		// overwrites the custom slot's value and relabels it.
		if (newIdx == -1 || newIdx == outer.index) {
			CharSequence[] values = listPreference.getEntryValues();
			values[outer.index] = valueString;
			listPreference.setEntryValues(values);
			listPreference.setValue(valueString);
			listPreference.setValueIndex(outer.index);
			FrequencyDialog.updateEntry(outer.context, listPreference, outer.index, outer.summary);
		} else {
			listPreference.setValue(valueString);
			listPreference.setValueIndex(newIdx);
			FrequencyDialog.updateEntry(outer.context, listPreference, outer.index, outer.summary);
		}
		try {
			// With updating set, the outer listener runs its delegate and returns true instead of
			// opening another dialog; finally clears the flag even if the delegate throws.
			outer.setUpdating(true);
			originalPreference.getOnPreferenceChangeListener().onPreferenceChange(originalPreference, valueString);
		} finally {
			outer.setUpdating(false);
		}
	}
	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
