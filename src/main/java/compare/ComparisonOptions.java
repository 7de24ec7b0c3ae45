package compare;

import java.util.Arrays;
import java.util.Locale;

/**
 * Compares an old and a new page text under a tracker's settings: whitespace, letter case, the
 * numbers on the page and the order of its lines may be ignored.
 */
public class ComparisonOptions {

	public static class Builder {
		public boolean ignoreWhitespace;
		public boolean caseInsensitive;
		public boolean ignoreOtherNumbers;
		public boolean ignoreLinesOrder;

		public Builder setIgnoreWhitespace(boolean ignoreWhitespace) {
			this.ignoreWhitespace = ignoreWhitespace;
			return this;
		}

		public Builder setCaseInsensitive(boolean caseInsensitive) {
			this.caseInsensitive = caseInsensitive;
			return this;
		}

		public Builder setIgnoreOtherNumbers(boolean ignoreOtherNumbers) {
			this.ignoreOtherNumbers = ignoreOtherNumbers;
			return this;
		}

		public Builder setIgnoreLinesOrder(boolean ignoreLinesOrder) {
			this.ignoreLinesOrder = ignoreLinesOrder;
			return this;
		}
	}

	public final Builder options;
	public final String oldText;
	public final String newText;

	/** oldText is null on a tracker's first check. */
	public ComparisonOptions(Builder options, String oldText, String newText) {
		this.options = options;
		this.oldText = oldText;
		this.newText = newText;
	}

	/** True when the two texts are equal once the ignored differences are taken out. */
	public boolean isUnchanged() {
		return oldText != null && normalize(oldText).equals(normalize(newText));
	}

	/** The new text in the form it is compared in. */
	public String toStorageString() {
		return normalize(newText);
	}

	public final String normalize(String text) {
		if (text == null) {
			return "";
		}
		if (options.ignoreOtherNumbers) {
			text = text.replaceAll("\\d+(?:[.,]\\d+)*", "0");
		}
		if (options.caseInsensitive) {
			text = text.toLowerCase(Locale.ROOT);
		}
		// Sorted after the other rules, so lines that they make equal sort alike.
		if (options.ignoreLinesOrder) {
			// Whitespace within lines goes before sorting; the line breaks go after it.
			if (options.ignoreWhitespace) {
				text = text.replaceAll("[^\\S\\n]+", "");
			}
			String[] lines = text.split("\r?\n");
			Arrays.sort(lines);
			text = String.join("\n", lines);
		}
		if (options.ignoreWhitespace) {
			text = text.replaceAll("\\s+", "");
		}
		return text;
	}
}
