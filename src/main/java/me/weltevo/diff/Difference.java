/*
 * Compares two texts by token and keeps the result as a list of diff_match_patch entries.
 * computeDiffs builds that list and tallies the characters identical, added and deleted, plus a
 * changed fraction. Most other methods iterate the list, so computeDiffs must run first. markDiffs
 * attaches snapshot marks to the entries. A trimmer's results in each entry's trimming field are
 * read by getTrimmedText and adjusted by normalizeWhitespace.
 */
package me.weltevo.diff;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import app.net.HtmlEditor;

import app.util.StringUtils;
import app.util.TextUtils2;

/**
 * Represents a difference between two items.
 */
public class Difference implements Serializable {

	private final String left, right;
	private String fromUrl, toUrl;
	private boolean significant;

	private LinkedList<diff_match_patch.Diff> diffs;
	private boolean identical;
	private int charsIdentical, charsAdded, charsDeleted;
	/**
	 * Only stores the texts; diffs stays null until computeDiffs runs.
	 */
	public Difference(String fromText, String toText) {
		this.left = fromText;
		this.right = toText;
	}

	public boolean isSignificant() {
		return significant;
	}

	/**
	 * Replaces anywhere that exactly matches 'find' with 'replace'.
	 */
	public void replaceInDiffs(String find, String replace) {
		for(diff_match_patch.Diff entry : diffs) {
			if(!entry.text.contains(find))
				continue;
			entry.text = entry.text.replace(find, replace);
		}
	}

	private static final long serialVersionUID = -4252634921946034861L;
	private double percentage;
	{
		// Stays -1 until computeDiffs stores a fraction between 0 and 1.
		percentage = -1;
	}

	public void setFlagIgnored(boolean flagIgnored) {

	}

	public void setFromUrl(String fromUrl) {
		if(fromUrl == null)
			throw new NullPointerException("fromUrl");
		this.fromUrl = fromUrl;
	}

	public void setSignificant(boolean significant) {
		this.significant = significant;
	}

	public void setToUrl(String toUrl) {
		if(toUrl == null)
			throw new NullPointerException("toUrl");
		this.toUrl = toUrl;
	}

	/**
	 * Populates the diff objects with marks taken from the two snapshots.
	 */
	public void markDiffs(HtmlEditor headSnap, HtmlEditor currentSnap) {
		// offsetCurrent advances over text present in the current snapshot (EQUAL, INSERT) and
		// offsetTarget over text in the head snapshot (EQUAL, DELETE). For EQUAL "ab", DELETE "c",
		// INSERT "de", the DELETE reads head marks 2..3 and the INSERT reads current marks 2..4.
		int offsetCurrent = 0, offsetTarget = 0;
		for(diff_match_patch.Diff diff : this.diffs) {
			int diffLen = diff.text.length();
			switch(diff.operation) {
				case EQUAL:
					if(currentSnap != null) {
						diff.marks = currentSnap.getMarks(offsetCurrent, offsetCurrent + diffLen);
					}
					offsetTarget += diffLen;
					offsetCurrent += diffLen;
					break;
				case INSERT:
					if(currentSnap != null) {
						diff.marks = currentSnap.getMarks(offsetCurrent, offsetCurrent + diffLen);
					}
					offsetCurrent += diffLen;
					break;
				case DELETE:
					if(headSnap != null) {
						diff.marks = headSnap.getMarks(offsetTarget, offsetTarget + diffLen);
					}

					offsetTarget += diffLen;
					break;
			}
		}
	}

	public final String normalizeText(String text) {
		return text;
	}

	public void computeDiffs() {
		// Equal texts yield a single EQUAL entry and a 0 percentage without running the diff.
		if (this.left == this.right
				|| this.left.equals(this.right)) {
			String right = normalizeText(this.right);
			diffs = new LinkedList<diff_match_patch.Diff>();
			diffs.add(new diff_match_patch.Diff(diff_match_patch.Operation.EQUAL, right));
			charsIdentical = right.length();
			percentage = 0;
			this.identical = true;
			return;
		}

		// When only one side is empty by TextUtils2.isEmpty2, the whole other side becomes one
		// INSERT or DELETE entry at percentage 1.
		if (TextUtils2.isEmpty2(this.left) && !TextUtils2.isEmpty2(this.right)) {
			String right = normalizeText(this.right);
			diffs = new LinkedList<diff_match_patch.Diff>();
			diffs.add(new diff_match_patch.Diff(diff_match_patch.Operation.INSERT, right));
			charsIdentical = 0;
			charsAdded = right.length();
			percentage = 1;
			this.identical = false;
		} else if (!TextUtils2.isEmpty2(this.left) && TextUtils2.isEmpty2(this.right)) {
			String left = normalizeText(this.left);
			diffs = new LinkedList<diff_match_patch.Diff>();
			diffs.add(new diff_match_patch.Diff(diff_match_patch.Operation.DELETE, left));
			charsIdentical = 0;
			charsDeleted = left.length();
			percentage = 1;
			this.identical = false;
		} else {
			diff_match_patch dmp = new diff_match_patch();

			String left = normalizeText(this.left);
			String right = normalizeText(this.right);

			// Both texts share one encoder, so an identical token gets the same code on each side
			// and diff_main compares tokens, not single characters.
			TokenEncoder encoder = new TokenEncoder();
			encoder.encodePair(left, right);

			this.diffs = dmp.diff_main(encoder.left, encoder.right);

			dmp.e(this.diffs);
			dmp.d(this.diffs);

			charsDeleted = 0;
			charsAdded = 0;

			for (diff_match_patch.Diff d : this.diffs) {
				// Decoding comes before counting, so the tallies are in characters rather than
				// tokens.
				d.text = encoder.decode(d.text);

				switch(d.operation) {
					case INSERT:
						charsAdded += d.text.length();
						break;
					case DELETE:
						charsDeleted += d.text.length();
						break;
					case EQUAL:
						charsIdentical += d.text.length();
						break;
				}
			}

			// Changed characters over both lengths, clamped to 0..1. For "a b" versus "a c", the
			// tokens are "a " and "b" against "a " and "c". That is 1 added and 1 deleted
			// character over 6, so about 0.33.
			int originalLen = left.length() + right.length();
			int diffLen = charsAdded + charsDeleted;

			this.percentage = (double)diffLen / originalLen;
			this.percentage = Math.max(0, Math.min(this.percentage, 1));

			this.identical = (diffLen == 0);
		}
	}

	/**
	 * Encodes words, separators and line breaks as single characters so that
	 * the diff works on tokens instead of single characters.
	 */
	public static class TokenEncoder {
		public String left;
		public String right;
		/**
		 * Starts at char 0 and increases once per new token, so each distinct token in either text
		 * gets one code.
		 */
		public char nextCode;
		public Map<String, Character> codeByText = new HashMap<String, Character>(400);
		public Map<Character, String> textByCode = new HashMap<Character, String>(400);

		/**
		 * Reuses a known code or assigns the next one, recording both directions so decode can
		 * invert it.
		 */
		public final char codeFor(CharSequence text) {
			text = text.toString();
			Character result = codeByText.get(text);
			if(result != null)
				return result;
			result = nextCode++;
			codeByText.put(text.toString(), result);
			textByCode.put(result, text.toString());
			return result;
		}

		public final String encode(String text) {
			StringBuilder out = new StringBuilder(text.length() / 6);
			StringBuilder word = new StringBuilder(32);

			int len = text.length();
			boolean wsPending = false;

			for(int x = 0; x < len; x++) {
				char c = text.charAt(x);

				// A separator sets wsPending; the separator itself is still appended to word
				// below. The token therefore ends after its trailing separators and is flushed
				// when the next other character arrives: "ab  cd" gives "ab  " and "cd".
				if(c == ' ' || c == '\uff0c' || c == '\u3002')
				wsPending = true;
				else {
					if(wsPending) {
						// write out whitespace
						out.append(codeFor(word));
						word.setLength(0);
						wsPending = false;
					}
				}
				// CR, LF and every character above 0x2E79 become their own token, after flushing
				// any pending word. U+FF0C and U+3002 are above 0x2E79, so they become single
				// tokens and wsPending is cleared at once.
				if(c == '\n' || c == '\r' || c > 0x2E79) {
					if(word.length() > 0) {
						out.append(codeFor(word));
						word.setLength(0);
					}
					word.append(c);
					if(c == '\r') {
						// CRLF is kept together as one token.
						if(x + 1 < len && text.charAt(x + 1) == '\n') {
							word.append('\n');
							x++;
						}
					}
					out.append(codeFor(word));
					word.setLength(0);
					wsPending = false;
				} else {
					word.append(c);
				}
			}
			// Flushes the last word, which has no following character to trigger it.
			if(word.length() > 0) {
				out.append(codeFor(word));
			}

			return out.toString();
		}
		public void encodePair(String left, String right) {
			this.left = encode(left);
			this.right = encode(right);
		}
		public String decode(String input) {
			StringBuilder b = new StringBuilder(64);
			for(int x = 0; x < input.length(); x++) {
				b.append(textByCode.get(input.charAt(x)));
			}
			return b.toString();
		}
		public TokenEncoder() {}
	}

	/**
	 * The character count only sizes the builder in joinTextOf; the result joins the text of every
	 * entry of the given type with the separator.
	 */
	public String getInsertedText(String separator, int lineCount) {
		return joinTextOf(separator, charsAdded, diff_match_patch.Operation.INSERT);
	}

	public String getDeletedText(String separator, int lineCount) {
		return joinTextOf(separator, charsDeleted, diff_match_patch.Operation.DELETE);
	}

	public int getCharsIdentical() {
		return charsIdentical;
	}

	/**
	 * A capacity estimate: 3 entries holding 10 characters give 1024+450+10 = 1484.
	 */
	public final int estimateSize() {
		return 1024 + diffs.size() * 150 + charsAdded + charsDeleted + charsIdentical;
	}

	public String toMarkup() {
		diff_match_patch dmp = new diff_match_patch();
		return dmp.v(diffs, estimateSize());
	}
	public LinkedList<diff_match_patch.Diff> getDiffs() {
		return diffs;
	}

	public String getFromUrl() {
		return fromUrl;
	}

	/**
	 * Concatenates every entry, so deleted and inserted text both appear.
	 */
	public CharSequence getPlainText() {
		StringBuilder b1 = new StringBuilder(charsIdentical + charsAdded + charsDeleted);
		for(diff_match_patch.Diff d : getDiffs()) {
			b1.append(d.text);
		}
		return b1;
	}

	public CharSequence getTrimmedText() {
		StringBuilder b1 = new StringBuilder(charsIdentical + charsAdded + charsDeleted);
		for(diff_match_patch.Diff d : getDiffs()) {
			DiffContextTrimmer.TrimInfo trimInfo = d.trimming;
			boolean showTrimmed = trimInfo != null
				&& !trimInfo.isVisible();
			// Uses the trimmed text only when trimming exists and is not marked visible.
			b1.append(showTrimmed ? trimInfo.getTrimmed() : d.text);
		}
		return b1;
	}

	public final String joinTextOf(String separator, int length, diff_match_patch.Operation type) {
		StringBuilder b = new StringBuilder(length + diffs.size() * separator.length());
		boolean start = true;
		for(diff_match_patch.Diff diff : diffs) {
			if(diff.operation != type)
				continue;
			if(!start) {
				b.append(separator);
			} else {
				start = false;
			}
			b.append(diff.text);
		}
		return b.toString();
	}

	public double getPercentage() {
		return this.percentage;
	}

	/**
	 * 0.333 becomes 33.
	 */
	public int getPercentRounded() {
		double p = getPercentage();
		return (int)Math.round(p * 100);
	}

	public String getToUrl() {
		return toUrl;
	}

	public String toDeltaText() {
		diff_match_patch dmp = new diff_match_patch();
		return dmp.t(diffs, estimateSize());
	}

	/**
	 * An insert counts when no DELETE directly precedes it since the last EQUAL or INSERT.
	 * Otherwise it counts only when StringUtils.hasTextAfterNewline accepts its text.
	 */
	public boolean hasSignificantInsert() {
		boolean anyDeletes = false;
		for(diff_match_patch.Diff d : this.diffs) {
			switch(d.operation) {
			case EQUAL:
				anyDeletes = false;
				break;
			case INSERT:
				if(!anyDeletes || StringUtils.hasTextAfterNewline(d.text))
					return true;
				anyDeletes = false;
				break;
			case DELETE:
				anyDeletes = true;
				break;
			}
		}
		return false;
	}

	/**
	 * True when a delete's text passes hasTextAfterNewline, or when a DELETE is followed by EQUAL
	 * with no INSERT between. DELETE then INSERT then EQUAL alone gives false.
	 */
	public boolean hasSignificantDelete() {
		boolean anyInserts = false;
		for(diff_match_patch.Diff d : this.diffs) {
			switch(d.operation) {
			case INSERT:
				anyInserts = false;
				break;
			case DELETE:
				if(StringUtils.hasTextAfterNewline(d.text))
					return true;
				anyInserts = true;
				break;
			case EQUAL:
				if(anyInserts)
					return true;
				break;
			}
		}
		return false;
	}

	/**
	 * True when an INSERT follows a DELETE with no EQUAL between them.
	 */
	public boolean hasInsertAfterDelete() {
		boolean anyInserts = false;
		for(diff_match_patch.Diff d : this.diffs) {
			switch(d.operation) {
			case EQUAL:
				anyInserts = false;
				break;
			case INSERT:
				if(anyInserts)
					return true;
				break;
			case DELETE:
				anyInserts = true;
				break;
			}
		}
		return false;
	}

	/**
	 * Collapses each CRLF run and its surrounding whitespace to one space in the entry text. The
	 * trimmed text is collapsed separately by normalizeNewlines, which also shifts its ellipsis
	 * offsets.
	 */
	public void normalizeWhitespace() {
		for(diff_match_patch.Diff diff : diffs) {
			if(diff.text.contains("\r\n")) {
				diff.text = DiffContextTrimmer.TrimInfo.newlinePattern.matcher(diff.text).replaceAll(" ");
			}
			DiffContextTrimmer.TrimInfo ti = diff.trimming;
			if(ti != null) {
				ti.normalizeNewlines();
			}
		}
	}

	public boolean isIdentical() {
		return this.identical;
	}
}
