/*
 * A dialog of seven day checkboxes that reports the choice as a bitmask, with bit i standing for
 * the i-th checkbox. The labels are the locale's short weekday names starting at Sunday. OK passes
 * getDaysMask to the listener and Cancel cancels; in both directions 0 stands for every day.
 */
package me.weltevo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.DateFormatSymbols;

import me.weltevo.R;

public class WeekdaysDialog extends AlertDialog implements DialogInterface.OnClickListener {
	public interface DaysSelectedListener {
		void onDaysSelected(int mask);
	}

	public final CheckBox[] dayCheckboxes;
	public final DaysSelectedListener listener;

	public WeekdaysDialog(Context context, DaysSelectedListener listener) {
		super(context);
		this.listener = listener;

		// Uses the dialog's themed context for inflation and for the button labels.
		context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_weekdays, null);
		setView(view);
		// Must exist before bindViews fills it.
		dayCheckboxes = new CheckBox[7];
		bindViews(view);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
	}

	// all seven days selected is reported as 0
	public int getDaysMask() {
		int mask = 0;
		for (int i = 0; i < 7; i++) {
			CheckBox checkbox = dayCheckboxes[i];
			if (checkbox.isChecked())
				mask |= 1 << i;
		}
		// All seven checked gives 127, which becomes 0; none checked also yields 0, which
		// setDaysMask shows as all seven checked.
		if (mask == (1 << 7) - 1)
			mask = 0;
		return mask;
	}

	public final void bindViews(View view) {
		final int[] dayIds = { R.id.element_day_1, R.id.element_day_2, R.id.element_day_3,
			R.id.element_day_4, R.id.element_day_5, R.id.element_day_6, R.id.element_day_7, };
		// The array is 1-based with index 0 empty, hence i + 1 below; index 1 is Sunday.
		String[] dayNames = new DateFormatSymbols().getShortWeekdays();

		for (int i = 0; i < 7; i++) {
			View dayView = view.findViewById(dayIds[i]);

			TextView textView = (TextView) dayView.findViewById(R.id.element_day_text);
			textView.setText(dayNames[i + 1]);

			CheckBox checkbox = (CheckBox) dayView.findViewById(R.id.element_day_checkbox);
			dayCheckboxes[i] = checkbox;
		}
	}

	public void setDaysMask(int mask) {
		if (mask == 0) {
			// 0 is shown as all days; otherwise, e.g., mask 5 (binary 101) checks the first and
			// third boxes.
			mask = (1 << 7) - 1;
		}
		for (int i = 0; i < 7; i++) {
			CheckBox checkbox = dayCheckboxes[i];
			int bit = 1 << i;
			checkbox.setChecked((mask & bit) != 0);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		switch (whichButton) {
		case BUTTON_NEGATIVE:
			cancel();
			break;

		case BUTTON_POSITIVE:
			// The listener is optional; without one, OK only closes the dialog.
			if (listener != null) {
				listener.onDaysSelected(getDaysMask());
			}
			break;
		}
	}
}
