/*
 * Shows a terms prompt with two checkboxes whose labels contain links, and keeps the accept button
 * enabled only while both boxes are checked. Accepting records the signing in UsageTracker.
 * Declining dismisses the dialog and, when the context is an Activity, finishes it. shouldShow
 * skips the dialog once a signing time is stored. The button reference only exists after show(),
 * which fetches it and sets its first state.
 */
package me.weltevo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.support.UsageTracker;
import android.text.method.LinkMovementMethod;
import app.util.StringUtils;
import me.weltevo.R;

public class TermsDialog extends AlertDialog.Builder {

    public Context context;
    public Button positiveButton;
    public CheckBox termsCheck, privacyCheck;

    public TermsDialog(Context context) {
        super(context);
        this.context = context;

        View innerView = View.inflate(context, R.layout.dialog_terms, null);
        termsCheck = innerView.findViewById(R.id.dialog_terms_toc);
        privacyCheck = innerView.findViewById(R.id.dialog_terms_privacy);

        // One listener serves both boxes, so a change to either one re-evaluates the accept
        // button.
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                updateAcceptButton();
            }
        };
        termsCheck.setOnCheckedChangeListener(checkedListener);
        privacyCheck.setOnCheckedChangeListener(checkedListener);

        // The labels are HTML with links. setLinkText turns them into spans, and
        // LinkMovementMethod makes the links tappable inside the checkbox text.
        String privacyLabel = StringUtils.linkify(context.getString(R.string.eula_privacy_agreement), "me.weltevo.privacy://terms");
        setLinkText(privacyCheck, privacyLabel);
        String termsLabel = StringUtils.linkify(context.getString(R.string.eula_toc_agreement), "me.weltevo.terms://terms");
        setLinkText(termsCheck, termsLabel);

        setTitle(context.getString(R.string.eula_title));
        String ageLabel = StringUtils.linkify(context.getString(R.string.eula_prompt), "me.weltevo.help://terms");
        setLinkText((TextView) innerView.findViewById(R.id.dialog_terms_text), ageLabel);

        setView(innerView);
        setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onAccept(dialog);
            }
        });

        setNegativeButton(R.string.negative_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onDecline(dialog);
            }
        });
    }

    /**
     * A stored signing time above zero means no dialog; otherwise the tracker's own flag decides.
     */
    public static boolean shouldShow(Context context) {
        UsageTracker usageTracker = UsageTracker.getInstance(context);
        if (usageTracker.getTermsSignedTime() > 0L) {
            return false;
        }
        return usageTracker.needsTermsAcceptance();
    }

    /**
     * Html.fromHtml turns the label markup into link spans, and LinkMovementMethod lets taps
     * inside the TextView reach them.
     */
    public final void setLinkText(TextView textView, String htmlLinkedText) {
        CharSequence linkedText = Html.fromHtml(htmlLinkedText);
        textView.setText(linkedText);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void onAccept(DialogInterface dialog) {
        UsageTracker.getInstance(context).markTermsSigned();
        dialog.dismiss();
    }

    /**
     * With a non-Activity context, declining only closes the dialog.
     */
    public void onDecline(DialogInterface dialog) {
        dialog.dismiss();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Accept is enabled only when both the terms and the privacy box are checked.
     */
    public final void updateAcceptButton() {
        boolean termsAgree = termsCheck.isChecked();
        boolean privacyAgree = privacyCheck.isChecked();
        boolean acceptable = termsAgree && privacyAgree;
        positiveButton.setEnabled(acceptable);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        updateAcceptButton();
        return dialog;
    }

}
