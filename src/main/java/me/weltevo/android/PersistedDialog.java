/*
 * Builds an alert dialog whose display and answers are counted per key in UsageTracker, with a
 * per-key RateLimiter also gating display. shouldShow records a showing as response 0. The
 * positive button records 2, and any other dismissal records 1. Either path then runs every queued
 * dismiss action. positiveHandled links the button press to the dismiss that follows it, so only
 * one of the two paths runs.
 */
package me.weltevo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Collection;

import app.net.RateLimiter;
import app.support.UsageTracker;
import me.weltevo.R;

public class PersistedDialog extends AlertDialog.Builder {

    public Context context;

    public final int messageResId;
    public final String key;
    public final Collection<Runnable> dismissActions = new ArrayList<>();

    public boolean positiveHandled;

    public PersistedDialog(Context context, int title, int message, String key) {
        super(context);
        this.context = context;
        this.messageResId = message;
        // The prefix keeps these keys apart from other keys used with the tracker and the limiter.
        this.key = "dlg-" + key;

        if (title > 0) {
            setTitle(title);
        }

        // Removes spaces that follow a newline, so "a\n   b" becomes "a\nb" and indentation inside
        // the resource string does not show.
        setMessage(context.getApplicationContext().getString(messageResId).replaceAll("\n[ ]+", "\n"));

        setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                positiveHandled = true;
                recordResult(PersistedDialog.this, 2);
                finishDialog(PersistedDialog.this);
            }
        });

        // The positive button also dismisses the dialog. That dismiss is skipped, so a positive
        // press records 2 only and runs the dismiss actions once.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (positiveHandled) {
                    positiveHandled = false;
                    return;
                }
                recordResult(PersistedDialog.this, 1);
                finishDialog(PersistedDialog.this);
            }
        });
    }

    /**
     * Both gates must pass. tryRecord(0) only runs when the limiter allows, so a refused showing
     * records nothing.
     */
    public boolean shouldShow() {
        RateLimiter rateLimiter = RateLimiter.forKey(key, 2, RateLimiter.DEFAULT_WINDOW);
        return rateLimiter.tryAcquire() && tryRecord(0);
    }

    public final void runDismissActions() {
        for (Runnable action : dismissActions) {
            action.run();
        }
    }

    public static boolean recordResult(PersistedDialog dialog, int responseCode) {
        return dialog.tryRecord(responseCode);
    }

    public static void finishDialog(PersistedDialog dialog) {
        dialog.runDismissActions();
    }

    /**
     * All three outcomes, shown (0), dismissed (1) and accepted (2), go through here as the
     * response code for the dialog's key.
     */
    public final boolean tryRecord(int responseCode) {
        final UsageTracker usageTracker = UsageTracker.getInstance(context);
        return usageTracker.decrementKeyCount(key, 5, responseCode);
    }
}
