/*
 * Takes shared text or an opened link; if it contains the expected marker substring, the app's
 * data store handles it, and an invalid result is shown as a toast. Either way, the jobs screen
 * then opens and this activity finishes.
 */
package me.weltevo.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public class CustomLinkReceiver extends Activity {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		String data = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		if (data == null) {
			data = getIntent().getDataString();
		}
		if (data != null && data.contains("links.example")) {
			MainApplication app = (MainApplication) getApplication();
			boolean valid = app.getDataStore().handleLink(data);
			if (!valid) {
				Toast.makeText(getApplicationContext(), "The link is not valid.", Toast.LENGTH_LONG).show();
			}
		}
		JobsActivity.launchWithJob(this, null);
		finish();
	}
}
