/*
 * Static string helpers. The null-safe checks delegate to Apache Commons Lang; the rest are
 * character scans, joins, a group-level regex replacement and a wildcard-to-regex converter.
 * Methods that work on their arguments directly, such as isDigits, truncate and indexOfSpace,
 * throw on null input.
 */
package app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * True for null and for "", but false for whitespace such as " ".
     */
    public static boolean isEmpty(String s) {
        return org.apache.commons.lang.StringUtils.isEmpty(s);
    }

    /**
     * Empty gives false. Character.isDigit also accepts digits from scripts other than 0-9.
     */
    public static boolean isDigits(String str) {
        if(str.length() <= 0) {
            return false;
        }
        for(int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if(!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true at the first character of str that appears in c; an empty str or c gives false.
     */
    public static boolean containsAnyChar(String str, char[] c) {
        int len = c.length;
        int len2 = str.length();
        for(int i = 0; i < len2; i++) {
            for(int j = 0; j < len; j++) {
                char c2 = str.charAt(i);
                if(c2 == c[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Commons indexOf returns -1 when either argument is null, so null gives false.
     */
    public static boolean contains(String s, String subString) {
        return org.apache.commons.lang.StringUtils.indexOf(s, subString) != -1;
    }

    /**
     * Only non-whitespace after a '\n' or '\r' counts: "hi\n  x" gives true, "hi\n  " and "hi"
     * give false.
     */
    public static boolean hasTextAfterNewline(String aChatMessage) {
        boolean newlineFound = false;
        int len = aChatMessage.length();
        for (int i = 0; i < len; i++) {
            char charAt = aChatMessage.charAt(i);
            if ((charAt == '\n') || (charAt == '\r')) {
                newlineFound = true;
            }
            else if (newlineFound && !Character.isWhitespace(charAt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each element goes through StringBuilder.append(Object), so nulls appear as "null"; an empty
     * iterable gives "".
     */
    public static String join(Iterable<? extends Object> it, String delim) {
        StringBuilder sb = new StringBuilder(64);
        boolean first = true;
        for(Object obj : it) {
            if(first) {
                first = false;
            }else {
                sb.append(delim);
            }
            sb.append(obj);
        }
        return sb.toString();
    }

    /**
     * Same as the Iterable version, over an array; e.g. join(", ", 1, 2) gives "1, 2".
     */
    @SafeVarargs
    public static <E> String join(String delim, E... objs) {
        StringBuilder sb = new StringBuilder(64);
        boolean first = true;
        for(E obj : objs) {
            if(first) {
                first = false;
            }else {
                sb.append(delim);
            }
            sb.append(obj);
        }
        return sb.toString();
    }

    /**
     * Every '[' and ']' is replaced, so linkify("see [here]", u) wraps "here" in an anchor
     * pointing at u.
     */
    public static String linkify(String s, String url) {
        String result = s.replace("[", "<a href=\"" + url + "\">");
        result = result.replace("]", "</a>");
        return result;
    }

    /**
     * length must not be negative or substring throws; truncate("abcdef", 3) gives "abc".
     */
    public static String truncate(String s, int length) {
        return s.length() > length ? s.substring(0, length) : s;
    }

    // only works on a single pattern group but matching the whole pattern.
    public static CharSequence replaceGroup(Pattern pat, int group, String input, String append) {
        // For pattern a(b)c, group 1, input "xabcx" and append "Z": the match starts at 1 and the
        // group spans 2 to 3, so the relative offsets are 1 and 2 and the result is "xaZcx". The
        // group must take part in every match, since an absent group reports start -1.
        Matcher matcher = pat.matcher(input);
        StringBuffer sb = new StringBuffer(input.length() + 16);
        while(matcher.find()) {
            // Group offsets are made relative to the match start so they index into group(). The
            // parts taken from the match are quoted; '$' and '\' in append are read as
            // replacement syntax.
            int groupStart = matcher.start(group) - matcher.start();
            int groupEnd = matcher.end(group) - matcher.start();
            String s = matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(s.substring(0, groupStart)) + append
                    + Matcher.quoteReplacement(s.substring(groupEnd)));
        }
        matcher.appendTail(sb);
        return sb;
    }

    /**
     * Two nulls count as equal; a single null never equals a string.
     */
    public static boolean equalsIgnoreCaseSafe(String s1, String s2) {
        if(s1 != null && s2 != null) {
            return s1.equalsIgnoreCase(s2);
        }
        return s1 == s2;
    }

    /**
     * A null haystack gives false, and Commons containsIgnoreCase also gives false for a null
     * needle.
     */
    public static boolean containsSafe(String haystack, String needle) {
        if(haystack == null) {
            return false;
        }
        return org.apache.commons.lang.StringUtils.containsIgnoreCase(haystack, needle);
    }

    /**
     * Returns the same object unless the first character is uppercase, in which case it builds a
     * new String: "Hello" gives "hello".
     */
    public static CharSequence lowercaseFirst(CharSequence s) {
        if(s.length() > 0 && Character.isUpperCase(s.charAt(0))) {
            s = String.valueOf(Character.toLowerCase(s.charAt(0))) + s.subSequence(1, s.length());
        }
        return s;
    }

    /**
     * isSpaceChar matches Unicode space separators, not tab, '\n' or '\r', so "a\tb" gives -1.
     */
    public static int indexOfSpace(String str) {
        int ptr = 0;
        while(ptr < str.length()) {
            if(Character.isSpaceChar(str.charAt(ptr))) {
                return ptr;
            }
            ptr++;
        }
        return -1;
    }

    /**
     * Literal runs are quoted, '*' becomes ".*" and '?' becomes ".?", which matches zero or one
     * character. For example, "*.txt" gives .*\Q.txt\E, compiled case-insensitive.
     */
    public static Pattern wildcardToPattern(String p) {
        StringBuilder sb = new StringBuilder(p.length() * 2);
        int c;
        int textStart = 0;
        int len = p.length();
        for(int i = 0; i < len; i++) {
            c = p.charAt(i);
            if(c == '*' || c == '?') {
                String s = p.substring(textStart, i);
                if(s.length() > 0) {
                    sb.append(Pattern.quote(s));
                }
                sb.append(c == '*' ? ".*" : ".?");
                textStart = i + 1;
            }
        }
        if(textStart < len) {
            sb.append(Pattern.quote(p.substring(textStart, len)));
        }
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * The result holds max characters plus the one-character ellipsis, so ellipsize("abcdef", 3)
     * is "abc" followed by the ellipsis.
     */
    public static CharSequence ellipsize(CharSequence s, int max) {
        if(s.length() <= max) {
            return s;
        }
        return s.subSequence(0, max) + "\u2026";
    }

    // returns position with first matching value of c plus length of c
    public static int endOfFirstMatch(String s, String... c) {
        // Patterns are tried in argument order, not by position in s: with s "abcd" and c {"cd",
        // "a"} the result is 4, not 1.
        for(String search : c) {
            int p = s.indexOf(search);
            if(p >= 0) {
                return p + search.length();
            }
        }
        return -1;
    }

    public static boolean containsIgnoreCase(String s, String subString) {
        return org.apache.commons.lang.StringUtils.containsIgnoreCase(s, subString);
    }

    /**
     * Trims, then clean turns null into "", so null input yields "" rather than null.
     */
    public static String normalize(String s) {
        return org.apache.commons.lang.StringUtils.clean(org.apache.commons.lang.StringUtils.trim(s));
    }
}
