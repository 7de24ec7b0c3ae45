/*
 * Encodes and parses one delimited row at a time, with a separator that may be several characters
 * and a configurable quote character. encodeRow doubles quote characters and wraps a field in
 * quotes when it holds a quote, the separator or a newline. parseRow walks the characters with a
 * quoted flag and hands each finished field to addField, which applies trimValues and skipEmpty.
 * splitRow and joinRow build a throwaway instance with '"' as the quote.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

public class CsvWriter
{
	public boolean trimValues;
	public boolean skipEmpty;
	public final String separator;
	public final char quote;
	
	
	public CsvWriter(String separator, char quote) {
		this.separator = separator;
		this.quote = quote;
	}
	
	/**
	 * With separator "," and quote '"', the values a"b and c,d encode as "a""b","c,d". A null
	 * value throws NullPointerException at replace.
	 */
	public String encodeRow(String... values) {
		StringBuilder s = new StringBuilder(32);
		boolean first = true;
		String sq = quote + "";
		String dq = sq + sq;
		for(String value : values) {
			if(first) {
				first = false;
			}else {
				s.append(separator);
			}
			String val = value.replace(sq, dq);
			if(val.contains(sq) || val.contains(separator) || val.contains("\n")) {
				s.append(sq);
				s.append(val);
				s.append(sq);
			}else {
				s.append(val);
			}
		}
		return s.toString();
	}
	
	public final void addField(StringBuilder buf, List<String> row) {
		String s = buf.toString();
		buf.setLength(0);
		if(trimValues) {
			s = s.trim();
		}
		// With skipEmpty, empty fields (checked after trimming when trimValues is set) are
		// dropped, so later fields shift left.
		if(!skipEmpty || s.length() > 0) { 
			row.add(s);
		}
	}

	public final boolean matchesSeparatorAt(int ptr, CharSequence what) {
		// The bounds check comes first so subSequence cannot run past the end; e.g. separator "::"
		// tested at the last index returns false.
		if(separator.length() + ptr > what.length()) {
			return false;
		}
		return what.subSequence(ptr, separator.length() + ptr).equals(separator);
	}
	
	/**
	 * Quote characters never reach the output, and one anywhere in a field turns quoted mode on.
	 * Inside it, a doubled quote gives one literal quote and separators are kept as text; e.g.
	 * x,"y,z" parses as x and y,z.
	 */
	public String[] parseRow(CharSequence s) {
		List<String> row = new ArrayList<>();
		StringBuilder buf = new StringBuilder(32);
		boolean quoted = false;
		for(int i = 0; i< s.length(); i++) {
			char c = s.charAt(i);
			if(c == quote) {
				if(quoted) {
					if(i + 1 < s.length() && s.charAt(i + 1) == quote) {
						buf.append(quote);
						i++;
						continue;
					}else {
						quoted = false;
					}
				}else {
					quoted = true;
				}
			}else if(!quoted && matchesSeparatorAt(i, s)){
				addField(buf, row);
				// Skips the rest of a multi-character separator; the loop's own i++ covers the
				// last character.
				i += (separator.length() - 1);
				continue;
			}else {
				buf.append(c);
			}
		}
		// A trailing field is added only if it has characters, so "a," gives one field, and a
		// final empty quoted field is dropped too.
		if(buf.length() > 0) {
			addField(buf, row);
		}
		return (String[])row.toArray(new String[row.size()]);
	}

	
	public static String[] splitRow(CharSequence s, char separator) {
		CsvWriter w = new CsvWriter(String.valueOf(separator), '"');
		return w.parseRow(s);
	}
	
	public static String joinRow(char separator, String... values) {
		CsvWriter w = new CsvWriter(String.valueOf(separator), '"');
		return w.encodeRow(values);
	}
}
