/*
 * A clickable text span that opens its link in a browser. The possibly relative url is resolved
 * against baseUrl on each click, and the text is drawn underlined.
 */
package me.weltevo.android;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.util2.BrowserLauncher;
import app.util.TextUtils2;

public class LinkClickableSpan extends ClickableSpan {
	public final String url;
	public final String baseUrl;

	public LinkClickableSpan(String baseUrl, String url) {
		this.baseUrl = baseUrl;
		this.url = url;
	}

	@Override
	public void onClick(View widget) {
		String resolved = TextUtils2.resolveUrl(baseUrl, url);
		BrowserLauncher.viewUrl(
			widget.getContext(),
			resolved);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// Only the underline is set; text colour stays as the paint has it.
		ds.setUnderlineText(true);
	}
}
