/*
 * Receives shared text or a link, reduces it to a URL where possible, and opens JobsActivity with
 * it before finishing.
 */
package me.weltevo.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Patterns;

import java.util.regex.Matcher;

import app.util.Logger2;
import app.util.TextUtils2;

public class CreateJobFromUrlActivity extends Activity {

	public static String extractUrl(String text) {
		String url = null;
		if (text == null) return url;
		Matcher m = Patterns.WEB_URL.matcher(text);
		while (m.find()) {
			if (url == null || url.length() < m.group().length())
				url = m.group();
		}
		return url != null ? url : text;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		String url = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		if (url == null)
			url = getIntent().getDataString();
		if (!TextUtils2.isValidUrl(url))
			url = extractUrl(url);
		// A null URL is only logged; JobsActivity is still launched with it.
		if (url == null) {
			Logger2.logError(896238952L, "share-intent-empty", new IllegalArgumentException(getIntent().toString()));
		}
		JobsActivity.launchWithJob(this, url);
		finish();
	}

}
