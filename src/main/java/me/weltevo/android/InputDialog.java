/*
 * Builds a text-input alert dialog from a layout holding a label, an optional message and an edit
 * field, and reports the outcome through one InputListener. The positive button passes the typed
 * text to onInput; a dismiss or cancel on a dialog opened through this class's show() reports
 * onDismissed instead. Each callback clears the listener after use, so a listener gets at most one
 * call. The listener must be set before the user acts.
 */
package me.weltevo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import me.weltevo.R;

public class InputDialog extends AlertDialog.Builder {

    public final Context context;
    public View inputView;
    public EditText inputField;
    public InputListener listener;

    public InputDialog(Context context, int buttonCaption, String message) {
        super(context);
        this.context = context;

        // Inflated with no parent because the dialog does not exist yet; setView attaches it when
        // the dialog is built.
        inputView = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        inputField = inputView.findViewById(R.id.dialog_input_field);
        TextView messageView = inputView.findViewById(R.id.dialog_input_label);
        messageView.setText(message);

        setView(inputView);
        // Clearing the listener before dismiss() stops the dismiss hook from reporting onDismissed
        // after onInput.
        setPositiveButton(buttonCaption, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    String value = inputField.getText().toString();
                    listener.onInput(dialog, value);
                    listener = null;
                }
                dialog.dismiss();
            }
        });

        setNegativeButton(R.string.negative_button_cancel,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
    }

    public void setListener(InputListener inputListener) {
        this.listener = inputListener;
    }

    /**
     * Switches the field to multi-line text. A null bound leaves that limit unchanged.
     */
    public void setLineRange(Integer minLines, Integer maxLines) {
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputField.setSingleLine(false);
        if (minLines != null) {
            inputField.setMinLines(minLines);
        }
        if (maxLines != null) {
            inputField.setMaxLines(maxLines);
        }
    }

    @Override
    public AlertDialog.Builder setMessage(int resId) {
        setMessage(context.getString(resId));
        return this;
    }

    /**
     * Sends the message into the layout's own message view and makes it visible, instead of the
     * dialog's standard message area, so it sits beside the input field.
     */
    @Override
    public AlertDialog.Builder setMessage(CharSequence text) {
        TextView messageView = inputView.findViewById(R.id.dialog_input_message);
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismissed(dialog);
                    listener = null;
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismissed(dialog);
                    listener = null;
                }
            }
        });
        return dialog;
    }

    public interface InputListener {

        void onDismissed(DialogInterface dialog);

        void onInput(DialogInterface dialog, String input);
    }
}
