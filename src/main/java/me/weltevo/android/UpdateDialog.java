package me.weltevo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import java.util.List;

import app.support.UsageTracker;
import app.updates.Updater;
import app.util2.BrowserLauncher;
import me.weltevo.R;

/**
 * Tells the user that the update server offers a newer version (Updater.isDue) and opens its
 * download address on request.
 */
public class UpdateDialog {
	public final Context context;
	public final Updater updater;
	public final UsageTracker usage;

	public UpdateDialog(Context context, Updater updater, UsageTracker usage) {
		this.context = context;
		this.updater = updater;
		this.usage = usage;
	}

	/** Shows the dialog when an update is due and adds it to dialogs, which the screen dismisses. */
	public void showIn(List<Dialog> dialogs) {
		if (updater == null || !updater.isDue())
			return;
		final String url = updater.getUpdateUrl();
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.update_available_title)
				.setMessage(R.string.update_available_message)
				.setNegativeButton(android.R.string.cancel, null);
		if (url != null)
			builder.setPositiveButton(R.string.update_download, (d, w) -> BrowserLauncher.viewUrl(context, url));
		Dialog dialog = builder.show();
		synchronized (dialogs) {
			dialogs.add(dialog);
		}
	}
}
