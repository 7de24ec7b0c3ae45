/*
 * Builds a login dialog from its own layout with username and password fields, and hands the typed
 * strings or a cancel to a callback together with this builder. Message text goes into a view
 * inside that layout rather than the builder's standard message area.
 */
package me.weltevo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import me.weltevo.R;

public class LoginDialog extends AlertDialog.Builder {
	private LoginDialogCallback callback;
	private final Context context;
	View view;
	private TextView usernameView, usernameLabel;
	
	public LoginDialog(Context context) {
		this(context, R.string.login_send);
	}
	/**
	 * positiveButton is a string resource id for the submit label; the one-argument constructor
	 * uses the send label.
	 */
	public LoginDialog(Context context, int positiveButton) {
		super(context);
		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.dialog_login, null);
		usernameView = (TextView)view.findViewById(R.id.login_username);
		usernameLabel = (TextView)view.findViewById(R.id.login_username_label);
		setView(view);
		setNegativeButton(R.string.negative_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.onCancel(LoginDialog.this);
				}
			}
		});
		setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					// Fields are read at click time; the callback receives this builder, not the
					// DialogInterface.
					String username = usernameView.getText().toString(); 
					String password = ((TextView)view.findViewById(R.id.login_password))
							.getText().toString();
					callback.onSubmit(LoginDialog.this, username, password);
				}
			}
		});
	}
	public void setUsernameVisible(boolean visible) {
		// GONE removes both the label and the field from the layout rather than leaving blank
		// space.
		int v = visible ? View.VISIBLE : View.GONE;
		usernameView.setVisibility(v);
		usernameLabel.setVisibility(v);
	}
	public void setCallback(LoginDialogCallback callback) {
		this.callback = callback;
	}
	@Override
	public AlertDialog.Builder setMessage(int messageId) {
		// Resolves the id and routes through the CharSequence override so both variants fill the
		// same view.
		setMessage(context.getString(messageId));
		return this;
	}
	@Override
	public AlertDialog.Builder setMessage(CharSequence message) {
		TextView messageView = (TextView)view.findViewById(R.id.login_message);
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
		return this;
	}
	public interface LoginDialogCallback {
		void onCancel(LoginDialog dialog);
		void onSubmit(LoginDialog dialog, String username, String password);
	}
}
