package app.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a string at a separator that is not preceded by the escape character.
 */
public class EscapedSplitter {

	/**
	 * @param keepEscapes true keeps the escape character before an escaped separator, false drops it
	 */
	public static List<String> split(String s, char separator, char escape, boolean keepEscapes) {
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == escape && i + 1 < s.length() && s.charAt(i + 1) == separator) {
				if (keepEscapes) part.append(ch);
				part.append(separator);
				i++;
			} else if (ch == separator) {
				parts.add(part.toString());
				part.setLength(0);
			} else {
				part.append(ch);
			}
		}
		parts.add(part.toString());
		return parts;
	}
}
