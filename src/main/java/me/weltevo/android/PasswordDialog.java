package me.weltevo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import me.weltevo.R;

/**
 * Asks for the current password, a new one typed twice, or both. Hidden fields report "".
 */
public class PasswordDialog extends AlertDialog.Builder {
	private PasswordDialogCallback callback;
	private final View view;

	public PasswordDialog(Context context, int positiveButton) {
		super(context);
		view = LayoutInflater.from(context).inflate(R.layout.dialog_password, null);
		setView(view);
		setNegativeButton(R.string.negative_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.onCancel(dialog);
				}
			}
		});
		setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.onSubmit(dialog, textOf(R.id.password_current), textOf(R.id.password_new),
							textOf(R.id.password_repeat));
				}
			}
		});
	}

	private String textOf(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public void setCurrentPasswordVisible(boolean visible) {
		view.findViewById(R.id.password_current_group).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setNewPasswordVisible(boolean visible) {
		view.findViewById(R.id.password_new_group).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setCurrentPasswordLabel(String label) {
		((TextView) view.findViewById(R.id.password_current_label)).setText(label);
	}

	public void setCallback(PasswordDialogCallback callback) {
		this.callback = callback;
	}

	/** The message goes into the layout's own message view, hidden until one is set. */
	@Override
	public AlertDialog.Builder setMessage(CharSequence message) {
		TextView messageView = (TextView) view.findViewById(R.id.password_message);
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
		return this;
	}

	public interface PasswordDialogCallback {
		void onCancel(DialogInterface dialog);
		void onSubmit(DialogInterface dialog, String currentPassword, String password1, String password2);
	}
}
