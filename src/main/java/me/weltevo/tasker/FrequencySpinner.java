/*
 * A spinner of preset frequencies, loaded from resources, with an optional default entry in front
 * and a custom entry at the end. The custom entry's label is a live StringBuffer. frequencySeconds
 * is the shared state: setFrequency and refreshSelection map it to a position, and picking the
 * last position opens FrequencyDialog, whose confirm calls setFrequency again. populate must run
 * before setSelection or refreshText, because the adapter and buffer stay null until then.
 */
package me.weltevo.tasker;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import me.weltevo.R;
import me.weltevo.android.FrequencyDialog;

import app.util.TextUtils2;

public class FrequencySpinner extends AppCompatSpinner {
	
	public String customLabel;
	
	/**
	 * Starts at -1. refreshSelection finds -1 among the values when populate prepended the default
	 * entry; otherwise it takes the negative branch and selects position 0.
	 */
	public int frequencySeconds = -1;
	public String timeText;
	public CharSequence[] entries;
	public String[] values;
	/**
	 * The same object is the last adapter entry, so rewriting it and notifying the adapter changes
	 * the custom label in place.
	 */
	public StringBuffer buffer;
	public ArrayAdapter<CharSequence> adapter;
	
	public boolean customSelected;
	public final Context context;
	public String title;
	
	public FrequencySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.customLabel = context.getString(R.string.dialog_freq_custom);
	}
	
	public void populate(boolean hasDefault, String title) {
		this.title = title;
		CharSequence[] entries = getResources().getStringArray(R.array.frequencies);
		String[] values = getResources().getStringArray(R.array.frequencyValues);
		if (hasDefault) {
			entries = TextUtils2.prependArray(
					CharSequence.class,
					entries, new CharSequence[] {
							context.getString(R.string.frequency_default),
					});
			values = TextUtils2.prependToArray(
					values, new String[] {
							String.valueOf(-1)
					});
		}
		buffer = new StringBuffer(32);
		// Keeps entries and values the same length, so the last index in both always means the
		// custom choice.
		entries = TextUtils2.concatArrays(
				CharSequence.class,
				entries, new CharSequence[] {
						buffer
				});
		// value of the trailing custom entry
		values = TextUtils2.appendArray(
				values, new String[] {
						String.valueOf(-3)
				});
		timeText = entries[0].toString();
		
		this.entries = entries;
		this.values = values;
		
		adapter = new ArrayAdapter<CharSequence>(context,
				android.R.layout.simple_spinner_item, entries);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		
		setAdapter(adapter);
		
		// Runs after setAdapter so that getCount and the selected position reflect the new
		// entries.
		refreshSelection();
	}
	
	public final void refreshText() {
		buffer.setLength(0);
		buffer.append(customLabel);
		if (customSelected) {
			buffer.append(" (");
			buffer.append(timeText);
			buffer.append(")");
		}
		
		buffer.append("...");
		adapter.notifyDataSetChanged();
	}
	
	public final void refreshSelection() {
		if (values == null)
			return;
		int index = TextUtils2.indexOfArrayElement(values,
				String.valueOf(frequencySeconds));
		if (index != -1) {
			if (getSelectedItemPosition() != index) {
				// Calls the superclass directly, because the override would open the dialog or
				// overwrite frequencySeconds from values.
				super.setSelection(index);
			}
			customSelected = false;
			if (entries != null) {
				timeText = entries[index].toString();
			}
		} else if (frequencySeconds >= 0) { // custom time
			// Reached for a non-negative value with no preset, e.g. 5400: the last position is
			// selected and FrequencyDialog formats the label.
			int customIndex = getCount() - 1;
			if (getSelectedItemPosition() != customIndex) {
				super.setSelection(customIndex);
			}
			formatCustomTime();
			customSelected = true;
		} else {
			// The overridden setSelection reads frequencySeconds and timeText back from position
			// 0, so a negative value with no preset is replaced by the first preset.
			setSelection(0); // re-enter
		}
		refreshText();
	}
	
	
	public final void formatCustomTime() {
		StringBuilder sb = new StringBuilder(30);
		FrequencyDialog.appendIntervalText(context, frequencySeconds, sb);
		timeText = sb.toString();
	}
	
	public int getFrequencySeconds() {
		return frequencySeconds;
	}
	
	public String getHumanReadableTime() {
		return timeText;
	}
	
	public void setFrequency(int frequency) {
		this.frequencySeconds = frequency;
		refreshSelection();
	}
	
	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		
		// Choosing the last entry leaves frequencySeconds unchanged until the dialog confirms;
		// confirming goes through setFrequency and refreshSelection.
		if (position + 1 == adapter.getCount()) {
			// show dialog (as if clicked "...")
			FrequencyDialog dlg = new FrequencyDialog(context);
			dlg.setTitle(title);
			dlg.setCallback(new FrequencyDialog.FrequencyDialogCallback() {
				@Override
				public void onConfirm(DialogInterface dialog, int frequency) {
					setFrequency(frequency);
				}
				@Override
				public void onCancel(DialogInterface dialog) { }
			});
			dlg.show();
			// Prefills the dialog only with a real, non-negative current value.
			if (frequencySeconds >= 0) {
				dlg.setSeconds(frequencySeconds);
			}
		} else {
			// Preset values are numeric strings, so this parse and the label copy keep the state
			// in step with the chosen row.
			frequencySeconds = Integer.parseInt(values[position]);
			timeText = entries[position].toString();
			customSelected = false;
			refreshText();
		}
	}
	
}
