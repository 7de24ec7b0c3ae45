package me.weltevo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shows one of its android:entries; a tap opens a dialog to choose another.
 */
public class SelectableTextView extends AppCompatTextView implements View.OnClickListener {
	private final CharSequence[] choices;
	private int choice;
	private Dialog openedDialog;

	public SelectableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries });
		CharSequence[] entries = a.getTextArray(0);
		a.recycle();
		choices = entries != null ? entries : new CharSequence[] { getText() };
		setOnClickListener(this);
		setChoice(0);
	}

	public int getChoice() {
		return choice;
	}

	public void setChoice(int choice) {
		this.choice = choice;
		setText(choices[choice]);
	}

	/** The choice dialog while it is open, else null. */
	public Dialog getOpenedDialog() {
		return openedDialog;
	}

	@Override
	public void onClick(View v) {
		openedDialog = new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(choices, choice, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setChoice(which);
						dialog.dismiss();
					}
				}).show();
		openedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				openedDialog = null;
			}
		});
	}
}
