/*
 * Turns plain text into a FilterTemplate whose editor marks link ranges, then into a Spannable
 * with one LinkClickableSpan per mark. linkify first lets UrlUtils rewrite existing links, then
 * scans the text for web addresses the editor has not marked yet.
 */
package me.weltevo.android;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Patterns;

import java.util.regex.Matcher;

import app.net.FilterTemplate;
import app.net.HtmlEditor;
import app.net.Mark;
import app.net.UrlUtils;
import app.util.StringUtils;
import app.util.TextUtils2;

public class LinkifyUtils {

	public static String normalizeUrl(String url) {
		try {
			// Any failure while cleaning is ignored and the URL is returned unchanged.
			url = TextUtils2.cleanText(url);
		} catch (Exception e) {
			// ignore
		}
		return url;
	}

	/**
	 * Similar to Linkify.addLinks()
	 */
	public static FilterTemplate linkify(String text, final String baseUrl) {
		FilterTemplate result = UrlUtils.rewriteLinks(text, baseUrl);

		final HtmlEditor edit = result.editor;
		final Matcher m = Patterns.WEB_URL.matcher(text);
		linkifyAll: while (m.find()) {
			final String url = m.group();
			// Matches where the editor already holds a link are skipped, so rewritten links are
			// not marked twice.
			final boolean found = edit.getLinkAt(m.start(), m.end()) != null;
			if (found)
				continue linkifyAll;
			// Matches containing "http" are linked as they are. Others are linked only when "//"
			// comes right before them; the range is then widened two characters back and given
			// "http:" if baseUrl contains "http:", else "https:".
			if (StringUtils.containsIgnoreCase(url, "http")) {
				edit.addLink(m.start(), m.end(), normalizeUrl(url));
			} else if ((m.start() > 1)
					&& text.startsWith("//", m.start() - 2)) {
				final String protocol = baseUrl != null
						&& StringUtils.containsIgnoreCase(baseUrl, "http:") ? "http:"
						: "https:";
				edit.addLink(m.start() - 2, m.end(), normalizeUrl(protocol + url));
			}
		}

		return result;
	}

	public static Spannable buildSpannable(FilterTemplate linked,
	                                       final String baseUrl) {
		Spannable spannable = new SpannableString(linked.text);
		for (Mark group : linked.editor.getMarks()) {
			// With INCLUSIVE_EXCLUSIVE, text inserted at a span's start joins the span, while text
			// inserted at its end does not.
			spannable.setSpan(new LinkClickableSpan(baseUrl, group.getValue()),
					group.getStart(), group.getEnd(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
