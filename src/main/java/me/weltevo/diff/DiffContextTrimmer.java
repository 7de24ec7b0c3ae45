package me.weltevo.diff;

import java.io.Serializable;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.Logger2;
import app.util.TextUtils.Alignment;
import app.util.TextUtils.Truncator;

/**
 * Trims unchanged sections from the diffs
 *
 * This class encapsulates all of the logic from trimming unchanged sections.
 */
public class DiffContextTrimmer {

	public final Difference difference;
	public final TrimSettings settings;

	public DiffContextTrimmer(Difference difference, TrimSettings settings) {
		this.difference = difference;
		this.settings = settings;
	}

	/**
	 * The trim settings object: minimum length, context length, line search
	 * start and the ellipsis strings.
	 */
	public static class TrimSettings {
		public final int minLength;
		public String ellipsisTrailing;
		public final int contextLength;
		public String ellipsis, ellipsisLeading;
		public final int lineSearchStart;

		public TrimSettings(int minLength, int contextLength, int lineSearchStart, boolean showEllipsis) {
			setEllipsis("[\u2026]");

			this.minLength = minLength;
			this.contextLength = contextLength;
			this.lineSearchStart = lineSearchStart;
		}

		public static int getMinLength(TrimSettings settings) {
			return settings.minLength;
		}

		public static int getLineSearchStart(TrimSettings settings) {
			return settings.lineSearchStart;
		}

		public static String getEllipsisTrailing(TrimSettings settings) {
			return settings.ellipsisTrailing;
		}

		public static int getContextLength(TrimSettings settings) {
			return settings.contextLength;
		}

		public static String getEllipsisLeading(TrimSettings settings) {
			return settings.ellipsisLeading;
		}

		public static String getEllipsis(TrimSettings settings) {
			return settings.ellipsis;
		}

		/**
		 * All three variants derive from one ellipsis. Their lengths feed the offsets computed in
		 * trimAtLineBreak; e.g. "[…]" gives "[…] " and " […]", four characters each.
		 */
		public void setEllipsis(String ellipsis) {
			this.ellipsisTrailing = ellipsis + " ";
			this.ellipsis = ellipsis;
			this.ellipsisLeading = " " + ellipsis;
		}
	}

	public final TrimInfo trimAtLineBreak(String diffText, int index) {
		boolean didTrim = false;

		Truncator left = new Truncator(diffText.substring(0, index), Alignment.RIGHT);

		// This is the last line break that starts at least lineSearchStart characters before the
		// end. The right part begins after its two characters.
		int rightOffset = diffText.lastIndexOf("\r\n", diffText.length() - TrimSettings.getLineSearchStart(settings));
		Truncator right = new Truncator(diffText.substring(rightOffset + 2), Alignment.LEFT);

		left.reduceTo(TrimSettings.getContextLength(settings));
		right.reduceTo(TrimSettings.getContextLength(settings));

		didTrim = left.isTruncated();
		didTrim |= right.isTruncated();

		TrimInfo trimInfo = new TrimInfo();

		if(didTrim) {
			if(left.isTruncated()) {
				// Apply the leading ellipsis. Set the ellipsis placeholder to a space
				// as a placeholder with the correct formatting
				left.setEllipsis(TrimSettings.getEllipsisLeading(settings));
				right.setEllipsis(" ");
			} else if(right.isTruncated()) {
				right.setEllipsis(TrimSettings.getEllipsisTrailing(settings));
			}

			String leftText = left.render();
			String rightText = right.render();

			TrimInfo.setTrimmed(trimInfo, leftText + "\r\n" + rightText);

			if(left.isTruncated()) {
				TrimInfo.setEllipsisStart(trimInfo, left.getEllipsisStart());
				TrimInfo.setEllipsisEnd(trimInfo, left.getEllipsisEnd());
			} else {
				// Offsets are into the joined string: the left text, the two-character line break,
				// then the ellipsis position within the right text.
				TrimInfo.setEllipsisStart(trimInfo, leftText.length() + "\r\n".length() + right.getEllipsisStart());
				TrimInfo.setEllipsisEnd(trimInfo, TrimInfo.getEllipsisStart(trimInfo) + TrimSettings.getEllipsisTrailing(settings).length());
			}

		} else if(index != rightOffset) {
			String leftText = left.render();
			String rightText = right.render();
			TrimInfo.setTrimmed(trimInfo, leftText + "\r\n" + TrimSettings.getEllipsis(settings) + "\r\n" + rightText);
			// E.g. a left text of "abc" puts the ellipsis at 5 and, with "[…]", ends it at 8.
			TrimInfo.setEllipsisStart(trimInfo, leftText.length() + "\r\n".length());
			TrimInfo.setEllipsisEnd(trimInfo, TrimInfo.getEllipsisStart(trimInfo) + TrimSettings.getEllipsis(settings).length());
		} else {
			return null;
		}

		return trimInfo;
	}

	/**
	 * Truncates a string down to {contextLength} characters and centers the
	 * string, populating the TrimInfo with information about where the
	 * ellipsis goes in the string.
	 *
	 * @param diffText The string to truncate
	 * @return The TrimInfo, which will contain the truncated text.
	 */
	public final TrimInfo trimMiddle(String diffText) {
		Truncator truncator = new Truncator(diffText, Alignment.CENTER);
		truncator.setEllipsis(TrimSettings.getEllipsis(settings));
		truncator.reduceTo(TrimSettings.getContextLength(settings));
		if(truncator.isTruncated()) {
			return buildTrimInfo(truncator);
		} else {
			return null;
		}
	}

	/**
	 * Truncates a string to the last {contextLength} characters, populating
	 * the TrimInfo with information about where the ellipsis goes.
	 *
	 * @param diffText The string to truncate
	 * @return The TrimInfo, which will contain the truncated text.
	 */
	public final TrimInfo trimStart(String diffText) {
		// this should be the first item at the beginning of the diffs
		Truncator truncator = new Truncator(diffText, Alignment.LEFT);
		truncator.setEllipsis(TrimSettings.getEllipsisTrailing(settings));
		truncator.reduceTo(TrimSettings.getContextLength(settings));
		if(truncator.isTruncated()) {
			return buildTrimInfo(truncator);
		} else {
			return null;
		}
	}

	/**
	 * Truncates a string to the first {contextLength} characters, populating
	 * the TrimInfo with information about where the ellipsis goes.
	 * @param diffText The string to truncate
	 * @return The TrimInfo, which will contain the truncated text.
	 */
	public final TrimInfo trimEnd(String diffText) {
		// this should be the last item in the diffs
		Truncator truncator = new Truncator(diffText, Alignment.RIGHT);
		truncator.setEllipsis(TrimSettings.getEllipsisLeading(settings));
		truncator.reduceTo(TrimSettings.getContextLength(settings));
		if(truncator.isTruncated()) {
			return buildTrimInfo(truncator);
		} else {
			return null;
		}
	}

	/**
	 * The ellipsis offsets come from the truncator and are relative to the rendered text.
	 */
	public final TrimInfo buildTrimInfo(Truncator truncator) {
		TrimInfo trimInfo = new TrimInfo();
		String result = truncator.render();
		TrimInfo.setTrimmed(trimInfo, result);
		TrimInfo.setEllipsisStart(trimInfo, truncator.getEllipsisStart());
		TrimInfo.setEllipsisEnd(trimInfo, truncator.getEllipsisEnd());
		return trimInfo;
	}

	/**
	 * Trims the diffs. As part of trimming the diffs, it also populates
	 * trim info for elements it identifies as needing trimming.
	 *
	 * @return true if any trims were done
	 */
	public boolean trimDiffs() {
		ListIterator<diff_match_patch.Diff> it = difference.getDiffs().listIterator();
		boolean result = false;
		while(it.hasNext()) {
			diff_match_patch.Diff diff = it.next();
			if(diff.operation != diff_match_patch.Operation.EQUAL)
				continue;

			// A diff that already has trimming is left as it is but still counts towards the
			// result. Untrimmed equal runs shorter than minLength are kept whole.
			if(diff.trimming == null) {
				if(diff.text.length() < TrimSettings.getMinLength(settings)) {
					continue;
				}
			} else {
				result = true;
				continue;
			}

			TrimInfo trimInfo;
			String text = diff.text;
			// Position 0 is the first diff; a list with a single diff is treated as first too.
			if(it.previousIndex() < 1) {
				// this should be the first item at the beginning of the diffs
				trimInfo = trimStart(text);
			} else if(it.hasNext()) {
				// this is an item in the middle of the diffs
				int index = text.indexOf("\r\n", TrimSettings.getLineSearchStart(settings));
				// indexOf gives -1 when no line break sits at or after lineSearchStart, which
				// falls back to trimming in the middle.
				if(index > 0) {
					// if there is a line break near the beginning, we
					// want to end the sentence near the prior line break
					// and start again at this one
					trimInfo = trimAtLineBreak(text, index);
				} else {
					trimInfo = trimMiddle(text);
				}
			} else {
				// this should be the last item in the diffs
				trimInfo = trimEnd(text);
			}
			// Null means the truncator left the text whole, so the diff stays untrimmed.
			if(trimInfo != null) {
				diff.trimming = trimInfo;
				result = true;
			}
		}
		return result;
	}

	public static class TrimInfo implements Serializable {
		private static final long serialVersionUID = 6146516494808735713L;
		public static final Pattern newlinePattern = Pattern.compile("\\s*(\r\n)+\\s*", Pattern.MULTILINE);
		private String trimmed;
		private int ellipsisStart, ellipsisEnd;
		{
			// -1 marks an offset that is not set yet.
			ellipsisStart = -1;
			ellipsisEnd = -1;
		}
		/**
		 * While true, getTrimmedText shows the diff's full text instead of the trimmed one.
		 */
		private volatile boolean visible = false;

		public static String setTrimmed(TrimInfo info, String trimmed) {
			info.trimmed = trimmed;
			return trimmed;
		}

		public static int getEllipsisStart(TrimInfo info) {
			return info.ellipsisStart;
		}

		public static int setEllipsisStart(TrimInfo info, int ellipsisStart) {
			info.ellipsisStart = ellipsisStart;
			return ellipsisStart;
		}

		public static int setEllipsisEnd(TrimInfo info, int ellipsisEnd) {
			info.ellipsisEnd = ellipsisEnd;
			return ellipsisEnd;
		}

		public int getEllipsisEnd() {
			return ellipsisEnd;
		}

		public int getEllipsisStart() {
			return ellipsisStart;
		}

		public String getTrimmed() {
			return trimmed;
		}

		/**
		 * Each run of whitespace holding a CRLF collapses to one space, so an ellipsis at or after
		 * the run moves left by the run's length minus one. E.g. "ab \r\n cd[…]" with the ellipsis
		 * at 8 becomes "ab cd[…]" with it at 5.
		 */
		public void normalizeNewlines() {
			final int trimLen = trimmed.length();
			// Offsets past the end are logged rather than thrown, so trimming still goes on.
			if(ellipsisEnd > trimLen) {
				String msg = ellipsisEnd + " > " + trimLen;
				Logger2.logError(23892342L, "el>len: " + msg, new IndexOutOfBoundsException(msg));
			}
			if(!trimmed.contains("\r\n"))
				return;
			Matcher matcher = newlinePattern.matcher(trimmed);
			StringBuffer sb = new StringBuffer(trimLen);
			int offset = this.ellipsisStart;
			while(matcher.find()) {
				String group = matcher.group();
				int shrink = group.length() - 1;
				// offset keeps the original start and matcher.start() is also in original
				// positions, so both compare in one coordinate system.
				if(offset >= matcher.start()) {
					this.ellipsisStart = this.ellipsisStart - shrink;
					this.ellipsisEnd = this.ellipsisEnd - shrink;
				}
				// A single space holds no '$' or '\', so it is inserted literally.
				matcher.appendReplacement(sb, " ");
			}
			matcher.appendTail(sb);
			trimmed = sb.toString();
			if(ellipsisEnd > sb.length()) {
				String msg = ellipsisEnd + " > " + sb.length();
				Logger2.logError(23892342L, "el>end: " + msg, new IndexOutOfBoundsException(msg));
			}
		}

		public boolean isVisible() {
			return visible;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}

	/**
	 * Equal runs shorter than the first value stay whole. The second is the length kept context is
	 * reduced to, and the third is how far from each end line breaks are searched.
	 */
	public static final TrimSettings smallSettings = new TrimSettings(25, 15, 10, true);
	public static final TrimSettings mediumSettings = new TrimSettings(50, 30, 10, false);
	public static final TrimSettings largeSettings = new TrimSettings(90, 40, 25, false);
}
