/*
 * Static helpers grouped around four jobs: turning loose user text into valid URLs and pulling
 * hosts and main domains out of them; parsing numbers whose decimal and grouping separators vary
 * by locale; moving bytes and text between streams, files, properties and raw deflate data; and
 * small list, array and HTML helpers. For URLs, resolveAndNormalize calls resolveUrl and then
 * normalizeUrl, which tries candidate strings against isValidUrl and uses canonicalUrl to escape
 * them. For numbers, detectCommaGrouping relies on numberPattern and isValidGroupedNumber, while
 * extractNumbers and parseNumber share the static US and German formats.
 */
package app.util;

import okhttp3.HttpUrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;

import jodd.util.HtmlDecoder;
import jodd.util.HtmlEncoder;
import jodd.util.StringUtil;
import app.net.UrlUtils;

public class TextUtils2 {
	public static String normalizeUrl(String currentUrl) throws MalformedURLException {
		boolean hasProtocolSpecifier = currentUrl.matches("[a-zA-Z]{3,}://.+");
		boolean isUrl = isValidUrl(currentUrl);
		if(!isUrl && false == hasProtocolSpecifier) {
			/* This may be a domain name without protocol specifier.
			 * If it is a URL without protocol specifier, we should use https:// by default. */
			String schemeUrl = "https://" + currentUrl.trim();
			
			isUrl = isValidUrl(schemeUrl);
			if(isUrl)
				currentUrl = schemeUrl;
			else {
				try {
					// canonicalUrl escapes characters such as spaces that make URI parsing fail.
					// Its exceptions are ignored so that the later checks still run.
					String canonicalSchemeUrl = canonicalUrl(schemeUrl);
					isUrl = isValidUrl(canonicalSchemeUrl);
					if(isUrl)
						currentUrl = canonicalSchemeUrl;
				} catch (Exception e) {
				}
			}
		}
		
		/* Check whether the canonical (escaped) form of the URL is valid. */
		if(false == isUrl)
			try {
				// Reached only when no candidate has passed yet. currentUrl is still the original
				// input here, so for a scheme-less input the URL constructor throws and the
				// exception is swallowed.
				String canonicalUrl = canonicalUrl(currentUrl);
				isUrl = isValidUrl(canonicalUrl);
				if(isUrl)
					currentUrl = canonicalUrl;
			} catch (Exception e) {
			}
		// The exception message is the last value of currentUrl, which is the unchanged input when
		// no candidate was adopted.
		if(false == isUrl)
			throw new MalformedURLException(currentUrl);
		
		return currentUrl;
	}
	
	public static final Pattern newlinePattern = Pattern.compile("\r?\n");
	public static String textToHtml(String text) {
		// Encoding runs first so the inserted <br/> tags are not escaped. Both "\n" and "\r\n"
		// become one tag each.
		return newlinePattern.matcher(encodeHtml(text)).replaceAll("<br/>");
	}

	public static String cleanText(String htmlText) {
		return HtmlDecoder.decode(htmlText);
	}

	public static String unescapeHtml(String htmlText) {
		return HtmlDecoder.decode(htmlText);
	}

	/**
	 * Uses binary units: 1024 bytes and above are shown as KB, 1048576 and above as MB. For
	 * example, 1536 becomes "1.5 KB" and 500 becomes "500 Bytes".
	 */
	public static String formatBytes(NumberFormat nf, long nBytes) {
		double displayBytes;
		String suffix;
		if(nBytes >= 1048576L) {
			displayBytes = nBytes / (double)0x100000;
			suffix = "MB";
		}
		else if(nBytes >= 1024L) {
			displayBytes = nBytes / 1024.0;
			suffix = "KB";
		}
		else {
			displayBytes = nBytes;
			suffix = "Bytes";
		}

		// Multiplying by 10, rounding and dividing keeps one decimal place. For example, 1500000 /
		// 1048576 = 1.4305, which gives 14.305, rounds to 14 and ends as 1.4.
		String value = nf.format(Math.round(displayBytes * 10d) / 10d);
		// The pattern is digits, any single non-digit separator, then one zero, so it works for
		// both "." and "," decimal marks. A grouped value such as "1,234.0" does not match and
		// keeps its ".0".
		if(value.matches("\\d+\\D0"))
			/* Drop a trailing zero decimal. */
			value = value.substring(0, value.length() - 2);

		return value + " " + suffix;
	}

	public static boolean isEmpty2(String text) {
		// Only null and zero length count as empty; a whitespace-only string does not.
		return text == null || text.length() <= 0;
	}

	/**
	 * Returns whether the locale's decimal separator is '.'.
	 * DecimalFormatSymbols.getInstance(Locale) is looked up by reflection, and any Throwable leads
	 * to the fixed country list below.
	 */
	public static boolean usesDotDecimal(Locale locale) {
		/* Check whether decimal separator is dot: */
		try {
			Class<?> decimalFormatSymbols = DecimalFormatSymbols.class;
			Method getInstance = decimalFormatSymbols.getMethod("getInstance", Locale.class);
			if(null != getInstance) {
				DecimalFormatSymbols decimalSymbols = (DecimalFormatSymbols)getInstance.invoke(null, locale);
				char decimalSeparator = decimalSymbols.getDecimalSeparator();
				return decimalSeparator == '.';
			}
		}
		catch (Throwable ignore) {
		}

		/* Fallback: look up the country in a fixed list. */
		int foundIndex = indexOfArrayElement(new String[] {"GB", "US", "TH"}, locale.getCountry());
		// With the fallback, only the countries GB, US and TH report a dot; any other country,
		// including an empty one, reports false.
		return foundIndex != -1;
	 }

	/**
	 * Checks that grouping separators in the integer part split it into groups of exactly three
	 * digits, counted from the decimal separator or the end. For example, "1,234" passes, "12,34"
	 * fails, and "1,2345" fails because four digits follow the separator. The sign is stripped,
	 * but any other non-separator character is counted as a digit.
	 */
	public static boolean isValidGroupedNumber(String numberString, char groupingSeparator, char decimalSeparator) {
		// The decimal separator is counted before the sign is removed; '-' is neither separator,
		// so the count is unaffected.
		int coma_count = countChar(numberString, decimalSeparator);
		if(numberString.startsWith("-"))
			numberString = numberString.substring(1);

		// More than one decimal separator fails, and so does a grouping separator placed after the
		// decimal separator, as in "1.234,5" with ',' grouping.
		if(coma_count > 1)
			return false;
		else if(coma_count == 1 && numberString.lastIndexOf(groupingSeparator) > numberString.lastIndexOf(decimalSeparator))
			return false;

		// A number with no grouping separator is accepted without the group-size walk.
		if(countChar(numberString, groupingSeparator) == 0)
			return true;

		int comaPos = numberString.indexOf(decimalSeparator);
		int digits = 0;
		boolean safeNumber = true;
		// Walks right to left from the character just before the decimal separator, or from the
		// last character if there is none.
		for(int i = (comaPos == -1 ? numberString.length() : comaPos) - 1; i >= 0; i--) {
			char ch = numberString.charAt(i);
			if(ch == groupingSeparator) {
				// digits keeps growing across groups, so digits % 3 being zero means every group
				// to the right holds exactly three digits.
				if(digits < 3 || 0 != digits % 3)
					return false;
				else if(0 >= i) {
					/* Not allowing separator at very beginning of a number (e.g. ',90'). */
					return false;
				}
				// safeNumber turns true again only on a nonzero digit to the left. Only zeros left
				// of the leftmost separator, as in "0,123", therefore make the number invalid.
				safeNumber = false;
			}
			else {
				// digit:
				if(ch != '0')
					safeNumber = true;
				digits ++;
			}
		}

		return safeNumber;
	}

	/**
	 * Strips the fragment with UrlUtils.stripFragment and parses with java.net.URL. The host must
	 * be non-blank and must not be "http" or "https". Any exception, including from the URI
	 * checks, yields false.
	 */
	public static final boolean isValidUrl(String url) {
		try {
			String httpUrl = UrlUtils.stripFragment(url);
			URL url2 = new URL(httpUrl);
			String host2 = url2.getHost();
			if(null != host2 && host2.trim().length() != 0) {
				/* E.g. for http://*, this is "http": */
				host2 = host2.toLowerCase();
				if(!host2.equals("http") && !host2.equals("https")) {
					if(!"localhost".equalsIgnoreCase(host2)) {
						/* Check for basic domain name rule: */
						int dmPos = host2.indexOf('.');
						// The host fails the dot rule when it has no dot, starts with one, or ends
						// with its only dot, as in "example.". Such a host passes only when the
						// URL has a non-empty path or query.
						if((dmPos <= 0 || dmPos + 1 >= host2.length())
								&& url2.getPath().isEmpty() && url2.getQuery().isEmpty()) {
							/* Not a valid domain name. */
							return false;
						}
					}
					/* Checking whether URL conforms 2396/2732, most common encoding taken in URLs: */
					url2.toURI();
					// Both checks throw URISyntaxException for characters that URL accepts but URI
					// rejects, such as unescaped spaces. That makes normalizeUrl fall back to the
					// escaped canonicalUrl form.
					new URI(httpUrl);

					return true;
				}
			}
		} catch (Exception e) {
		}

		return false;
	}

	public static int maxLength(CharSequence o1, CharSequence o2) {
		return Math.max(o1.length(), o2.length());
	}

	public static int minOfThree(int a, int b, int c) {
		return Math.min(Math.min(a, b), c);
	}

	/**
	 * Splits only at the first '_'. "en_US" becomes language "en" with country "US", "pt_BR_x"
	 * gets country "BR_x", and a string without '_' is language only.
	 */
	public static Locale toLocale(String localeString) {
		Locale locale;
		int lang_delim = localeString.indexOf('_');
		if(lang_delim != -1) {
			String lang, country;
			lang = localeString.substring(0, lang_delim);
			country = localeString.substring(lang_delim + 1);
			locale = new Locale(lang, country);
		}
		else
			locale = new Locale(localeString);
		return locale;
	}

	/**
	 * Infers which of '.' and ',' is the decimal mark from which of them appear. For example,
	 * "1.234,5" has its last ',' after its last '.', so dots are stripped and the German format
	 * gives 1234.5. "1.5" goes to US parsing as 1.5, and "1.234.567" drops its dots to give
	 * 1234567.
	 */
	public static double parseLocalizedNumber(String string, Locale locale) throws ParseException {
		Number d;
		// Only plain U+0020 spaces are removed, so "1 234" reads as 1234.
		string = string.trim().replace(" ", "");
		NumberFormat nf = NumberFormat.getInstance(locale);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
		char groupingChar = dfs.getGroupingSeparator();
		boolean bDot = string.indexOf('.') != -1;
		boolean bComa = string.indexOf(',') != -1;
		if(bDot && bComa) {
			/* Likely using grouping character. */
			Locale likelyLocale;
			if(string.lastIndexOf('.') > string.lastIndexOf(',')) {
				string = string.replace(",", "");
				likelyLocale = Locale.US;
			}
			else {
				string = string.replace(".", "");
				likelyLocale = Locale.GERMANY; /* this format is used in GERMANY, ITALY, FRANCE, SPAIN, PORTUGAL etc. */
			}
			d = NumberFormat.getInstance(likelyLocale).parse(string);
		}
		else if(false == bDot && false == bComa) {
			// With no separator at all, the locale's own format parses the string.
			d = nf.parse(string);
		}
		else if(bComa) {
			// Several commas, or a locale that groups with ',', make commas grouping marks. So
			// "1,5" in a US locale becomes 15, while in a German locale it parses as 1.5.
			if(countChar(string, ',') > 1 || groupingChar == ',') {
				string = string.replace(",", "");
				d = nf.parse(string);
			}
			else
				d = NumberFormat.getInstance(Locale.GERMANY).parse(string);
		}
		else {
			if(countChar(string, '.') > 1) {
				string = string.replace(".", "");
				d = nf.parse(string);
			}
			else
				d = NumberFormat.getInstance(Locale.US).parse(string);
		}

		// NumberFormat.parse reads the longest parsable prefix and throws ParseException only when
		// nothing at the start parses.
		return d.doubleValue();
	}

	/**
	 * Shared by readUtf8String and openWriter.
	 */
	public static final Charset utf8Charset = Charset.forName("UTF-8");

	// This is designed for parsing localized decimal numbers:
	public static NumberFormat usNumberFormat = NumberFormat.getInstance(Locale.US);
	/**
	 * Locale.GERMAN is language only; it uses ',' as the decimal mark and '.' for grouping.
	 */
	public static NumberFormat germanNumberFormat = NumberFormat.getInstance(Locale.GERMAN);
	/**
	 * Matches runs of digits, dots and commas that end in a digit, so a trailing "." in "costs 5."
	 * is not part of the match.
	 */
	public static Pattern numberPattern = Pattern.compile("[\\d\\.\\,]*\\d");
	public static Pattern signedNumberPattern = Pattern.compile("\\-?" + numberPattern.pattern());
	
	/**
	 * Uses the shared static formats; the parse reads only the leading part of the string that
	 * fits the chosen format.
	 */
	public static double parseNumber(String numberString, boolean usFormat) throws ParseException {
		NumberFormat numberFormat = usFormat ? usNumberFormat : germanNumberFormat;
		return numberFormat.parse(numberString).doubleValue();
	}

	/** Split on unquoted spaces. Quotes themselves are removed. */
	public static List<String> splitQuoted(String s) {
		// A quote both toggles quoting and ends the current part, so a"b c"d yields "a", "b c" and
		// "d". Empty parts are never added, and an unmatched quote keeps the rest of the string in
		// quoted mode.
		List<String> output = new ArrayList<String>();
		boolean inQuote = false;
		int len = s.length();
		StringBuilder part = new StringBuilder(32);
		for(int i = 0; i < len; i ++) {
			char ch = s.charAt(i);
			if(ch == '"') {
				inQuote = ! inQuote;
				if(part.length() > 0) {
					output.add(part.toString());
					part.setLength(0);
				}
			}
			else if(Character.isSpaceChar(ch) && !inQuote) {
				if(part.length() > 0) {
					output.add(part.toString());
					part.setLength(0);
				}
			}
			else {
				part.append(ch);
			}
		}
		if(part.length() > 0) {
			output.add(part.toString());
			part.setLength(0);
		}

		return output;
	}

	public static Properties loadProperties(byte[] bytes) throws IOException {
		Properties properties = new Properties();
		// Properties.load(InputStream) reads the bytes as ISO-8859-1 with backslash escapes, which
		// is the same encoding store writes below.
		properties.load(new ByteArrayInputStream(bytes));
		return properties;
	}

	public static byte[] propertiesToBytes(Properties properties) {
		final int init_cap = 256;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(init_cap);
			// The empty comment argument still writes a comment line; store also writes a
			// timestamp line.
			properties.store(out, "");
			return out.toByteArray();
		}
		catch(IOException ex) {
			// Should never occur
			throw new Error(ex);
		}
	}

	public static byte[] readFileBytes(File file) throws IOException {
		// The file length serves only as the initial buffer capacity; the stream is read to its
		// end and closed by readAllBytes.
		return readAllBytes(new FileInputStream(file), (int)file.length());
	}

	/**
	 * length is only the initial capacity of the output buffer and must not be negative; the loop
	 * reads until end of stream whatever its value. The input stream is closed in every case after
	 * reading starts, and errors on close are ignored.
	 */
	public static byte[] readAllBytes(InputStream istream, int length) throws IOException {ByteArrayOutputStream out = new ByteArrayOutputStream(length);
	byte[] buf = new byte[1024];
	int count;
	try {
	while((count = istream.read(buf)) != -1)
		out.write(buf, 0, count);
	} finally {
		try {
			istream.close();
		} catch (IOException e) {
		}
	}
	return out.toByteArray();
	}

	public static String readString(InputStream urlStream) throws IOException {
		// Uses the platform default charset, so the result can differ between machines for
		// non-ASCII bytes.
		return readStringWithCharset(urlStream, Charset.defaultCharset());
	}

	public static String readStringWithCharset(InputStream urlStream, Charset charset) throws IOException {
		// Closing the reader in finally also closes the stream passed in.
		Reader reader = new InputStreamReader(urlStream, charset);
		try {
			char buf[] = new char[1024];
			StringBuilder sb = new StringBuilder(buf.length);
			int nread;
			while((nread = reader.read(buf)) != -1) {
				sb.append(buf, 0, nread);
			}
			return sb.toString();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}

	public static String readUtf8String(InputStream urlStream) throws IOException {
		return readStringWithCharset(urlStream, utf8Charset);
	}

	/** Treat \n or \r\n identical. */
	public static String joinLines(String s) {
		// Returns null for null input. Every line break ("\r\n", a lone "\r" or "\n") together
		// with the whitespace around it becomes one space, so "a \r\n  b" becomes "a b".
		// Whitespace runs away from line breaks are kept.
		if(s == null)
			return null;

		/* Replace by space, trim potential remainders:
		 * Ignore whitespace around line breaks (that exists in HTML). */
		return s.replaceAll("(\\s*\r\n\\s*|\\s*\r\\s*|\\s*\n\\s*)", " ").trim();
	}

	public static boolean containsIgnoreNull(String haystack, String needle) {
		// A null haystack gives false, but a null needle with a non-null haystack makes
		// String.contains throw NullPointerException.
		if(haystack != null)
			return haystack.contains(needle);
		else
			return false;
	}

	public static <E> boolean equalsNullSafe(E a, E b) {
		// Two nulls are equal, exactly one null is not equal, and otherwise the first argument's
		// equals decides.
		if(a == null || b == null)
			return a == b;
		else
			return a.equals(b);
	}

	@Deprecated // use StringUtils version
	public static boolean equalsIgnoreCase2(String a, String b) {
		return StringUtils.equalsIgnoreCaseSafe(a, b);
	}

	public static void appendStream(InputStream is, StringBuilder sb, Charset encoding) throws IOException {
		// Text is appended to the caller's builder, and the stream is closed afterwards even on
		// failure.
		Reader reader = new InputStreamReader(is, encoding);
		try {
			char buf[] = new char[1024];
			int nread;
			while((nread = reader.read(buf)) != -1) {
				sb.append(buf, 0, nread);
			}
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The list must be sorted by compareTo for the binary search to work. When the search finds
	 * el, its index is returned; otherwise the result comes from the linear equals search, which
	 * is -1 unless some element equals el.
	 */
	public static <E extends Comparable<E>> int sortedInsertIndex(List<E> list, E el) {
		int pos = Collections.binarySearch(list, el);
		if(pos < 0)
			/* Not found by binary search: fall back to a linear search. */
			pos = indexOfElement(list, el);
		return pos;
	}

	public static <E> E[] concatArrays(Class<?> componentType, E[] arr1, E... arr2) {
		// The new array has the given runtime component type, so storing an element of an
		// incompatible type makes System.arraycopy throw ArrayStoreException. For example, {a, b}
		// joined with {c} gives {a, b, c}.
		E[] arr = (E[])Array.newInstance(componentType, arr1.length + arr2.length);
		System.arraycopy(arr1, 0, arr, 0, arr1.length);
		System.arraycopy(arr2, 0, arr, arr1.length, arr2.length);
		return arr;
	}

	public static boolean equalsIgnoreWhitespace(String a, String b) {
		if(a == null)
			return b == null;
		else if(b == null)
			return false;

		// Each whitespace run becomes one space before trimming, so "A  b\n" and "a b" compare
		// equal under the case-insensitive check.
		b = b.replaceAll("\\s+|\r?\n", " ").trim();
		a = a.replaceAll("\\s+|\r?\n", " ").trim();
		return a.equalsIgnoreCase(b);
	}

	public static <E> E[] appendArray(E[] arrays, E... to_append) {
		// The component type is taken from the runtime class of the first array.
		return concatArrays(arrays.getClass().getComponentType(), arrays, to_append);
	}

	public static String decapitalize(String s) {
		// Changes only a first character that is uppercase; null and empty strings are returned
		// unchanged.
		if(s != null && s.length() > 0) {
			char ch1 = s.charAt(0);
			if(Character.isUpperCase(ch1))
				s = Character.toLowerCase(ch1) + s.substring(1);
		}
		return s;
	}

	public static <E> E[] prependArray(Class<?> componentType, E[] arrays, E... to_prepend) {
		// The arguments are swapped so that to_prepend comes first in the result.
		return concatArrays(componentType, to_prepend, arrays);
	}

	/**
	 * Writes the string in substrings of at most 1024 characters and then flushes. For example,
	 * 2500 characters go out as 0–1024, 1024–2048 and 2048–2500. When bClose is set the writer is
	 * closed even after a failure, and errors on close are ignored.
	 */
	public static void writeChunked(String s, Writer out, boolean bClose) throws IOException {
		/* Write in chunks of blockSize characters. */
		int blockSize = 1024;
		final int len = s.length();
		try {
			for(int offset = 0; offset < len; ) {
				int endOffset = offset + blockSize;
				out.write(s.substring(offset, Math.min(endOffset, len)));
				offset = endOffset;
			}
			out.flush();
		}
		finally {
			if(bClose)
				try {
					out.close();
				}
				catch(IOException ex) {}
		}
	}

	public static <E> E[] prependToArray(E[] arrays, E... to_prepend) {
		return prependArray(arrays.getClass().getComponentType(), arrays, to_prepend);
	}

	/* Number format detection from some composition of numbers found in a string: */
	public static Boolean detectCommaGrouping(String numbersString, Boolean defaultValue) {
		// Returns TRUE when more numbers are valid only with ',' grouping than only with '.'
		// grouping, FALSE in the reverse case, and defaultValue on a tie, including when no
		// numbers are found. For example, in "1,234 and 5,678.9", "1,234" is valid both ways and
		// is not counted, while "5,678.9" is valid only with ',' grouping, so the result is TRUE.
		Matcher m = TextUtils2.numberPattern.matcher(numbersString);
		int dotCount = 0, commaCount = 0;
		while(m.find()) {
			String numberString = m.group();
			boolean isComaNum = TextUtils2.isValidGroupedNumber(numberString, ',', '.');
			boolean isDotNum = TextUtils2.isValidGroupedNumber(numberString, '.', ',');
			/* Numbers valid in both notations or in neither are not counted. */
			if(isComaNum && !isDotNum)
				commaCount++;
			else if(!isComaNum && isDotNum)
				dotCount++;
		}

		return commaCount == dotCount ? defaultValue : Boolean.valueOf(commaCount > dotCount);
	}

	public static int compareLongs(long a, long b) {
		// Same ordering as Long.compare: -1, 0 or 1.
		if(a < b)
			return -1;
		else
			return a > b ? 1 : 0;
	}

	/** Reads a UUID from 16 bytes, most significant bits first. */
	public static UUID uuidFromBytes(byte[] bytes) {
		// Needs at least 16 bytes, or ByteBuffer throws BufferUnderflowException; any extra bytes
		// are ignored. ByteBuffer reads big-endian by default, matching uuidToBytes.
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		UUID uuid = new UUID(bb.getLong(), bb.getLong());
		return uuid;
	}

	/** Levenshtein edit distance between two character sequences. */
	public static int levenshteinDistance(CharSequence s, CharSequence t) {
		// Keeps only two rows of length n + 1: p is the previous row and d the current one. Memory
		// grows with s only. For example, "kitten" and "sitting" give 3, and an empty t returns n.
		int n = s.length();
		int m = t.length();
		int p[] = new int[n + 1];
		int d[] = new int[n + 1];

		for(int i = 0; i <= n; i ++) {
			p[i] = i;
		}

		for(int j = 1; j <= m; j ++) {
			d[0] = j;

			for(int i = 1; i <= n; i ++) {
				int cost = s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
				// minimum of cell to the left + 1, to the top + 1, diagonally left and up +cost
				d[i] = minOfThree(d[i - 1] + 1, p[i] + 1,  p[i - 1] + cost);
			}

			// copy current distance counts to 'previous row' distance counts
			int _d[] = p;
			p = d;
			d = _d;
		}

		// our last action in the above loop was to switch d and p, so p now
		// actually has the most recent cost counts
		return p[n];
	}

	public static byte[] uuidToBytes(UUID uuid) {
		// Big-endian, most significant bits first, so uuidFromBytes reverses it exactly.
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return bb.array();
	}

	public static boolean containsIgnoreCase(String s, String substr) {
		return StringUtil.indexOfIgnoreCase(s, substr) != -1;
	}

	public static void writeFile(File outFile, String array, boolean append) throws IOException {
		// The file is truncated unless append is set; text is written as UTF-8 and the writer is
		// closed afterwards.
		Writer out = openWriter(outFile, append);
		writeChunked(array, out, true);
	}

	public static int[] toIntArray(Collection<Integer> col) {
		int[] arr = new int[col.size()];
		int index = 0;
		// A null element makes unboxing throw NullPointerException.
		for(Integer i: col)
			arr[index ++] = i;
		return arr;
	}

	public static String encodeHtml(String text) {
		return HtmlEncoder.text(text);
	}

	public static List<Integer> toIntList(int... arr) {
		List<Integer> out = new ArrayList<Integer>(arr.length);
		for(int i = 0; i < arr.length; i ++) {
			Integer i_elem = arr[i];
			out.add(i_elem);
		}
		return out;
	}

	/**
	 * Produces raw deflate data with no zlib header or checksum, at best compression. Only
	 * inflate, which also uses raw mode, can read it back. The loop drains the deflater until
	 * finished, and end() then frees its native memory.
	 */
	public static byte[] deflate(byte[] bytes) {
		int initialOutputBufferSize = Math.max(bytes.length, 16);
		ByteArrayOutputStream out = new ByteArrayOutputStream(initialOutputBufferSize);
		byte[] tmp = new byte[512];
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true /* raw */);
		deflater.setInput(bytes);
		deflater.finish();
		while (!deflater.finished()) {
			int bytesRead = deflater.deflate(tmp);
			out.write(tmp, 0, bytesRead);
		}
		byte outBuf[] = out.toByteArray();
		deflater.end();
		return outBuf;
	}

	/**
	 * Counts exact char matches; a null string throws NullPointerException.
	 */
	public static int countChar(String str, char ch) {
		int count = 0;
		final int len = str.length();
		for(int idx = 0; idx < len; idx ++) {
			char char2 = str.charAt(idx);
			if(char2 == ch)
				count ++;
		}

		return count;
	}

	public static byte[] inflate(byte[] deflated) {
		// The initial capacity is twice the input size, or at least 32 bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(deflated.length * 2, 32));
		byte[] tmp = new byte[1024];
		Inflater inflater = new Inflater(true /* raw */);
		inflater.setInput(deflated);
		try {
			while(!inflater.finished()) {
				int bytesRead = inflater.inflate(tmp);
				// A read that produces nothing while more input or a dictionary is needed means
				// the data is truncated or needs a preset dictionary. Without this check the loop
				// would never finish.
				if(bytesRead == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("Incomplete deflate data");
				out.write(tmp, 0, bytesRead);
			}
		}
		catch(DataFormatException ex) {
			// Callers see malformed data as an unchecked RuntimeException that wraps the
			// DataFormatException.
			throw new RuntimeException(ex);
		}
		finally {
			inflater.end();
		}
		return out.toByteArray();
	}

	/**
	 * Returns an open UTF-8 writer that the caller must close; it either truncates the file or
	 * appends to it.
	 */
	public static Writer openWriter(File outFile, boolean bAppend) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(outFile, bAppend);
		Writer out = new OutputStreamWriter(fos, utf8Charset);
		return out;
	}

	/**
	 * Prepending a fixed absolute http address lets java.net.URI parse the bare query. Names and
	 * values are then decoded as UTF-8. Characters that URI rejects, such as spaces, make this
	 * throw URISyntaxException.
	 */
	public static List<NameValuePair> parseQueryParams(final String query)
			throws URISyntaxException {
		// Construct an absolute URI from the input:
		URI link = new URI("http://a.b?" + query);

		// Parse the input URI:
		return URLEncodedUtils.parse(link, "UTF-8");
	}

	public static Map<String, String> queryToMap(String query) throws URISyntaxException {

		List<NameValuePair> valuePairs = parseQueryParams(query);

		// Put parsed parameters into a map, keeping their order:
		Map<String, String> map = new LinkedHashMap<String, String>(valuePairs.size());
		// For a repeated name, the later value replaces the earlier one while the key keeps its
		// first position.
		for(NameValuePair nvPair : valuePairs)
			map.put(nvPair.getName(), nvPair.getValue());

		return map;
	}

	public static String normalizeText(String s) {
		// Delegates to jodd's escapeJava, which writes special characters as backslash escapes.
		return StringUtil.escapeJava(s);
	}

	/**
	 * Returns the first index whose element is equal by equalsNullSafe, so a null element matches
	 * a null entry; returns -1 if there is none.
	 */
	public static <E> int indexOfElement(List<E> container, E anElement) {
		int idx = 0;
		for(E el: container) {
			if(equalsNullSafe(anElement, el))
				return idx;
			idx ++;
		}

		return -1;
	}

	public static <E> int indexOfArrayElement(E[] arr1, E anElement) {
		for(int i = 0; i < arr1.length; i ++)
			if(equalsNullSafe(anElement, arr1[i]))
				return i;
		return -1;
	}

	public static Collection<Number> extractNumbers(String numbersString, boolean usFormat) {
		// Every match of signedNumberPattern is parsed with the chosen format, and matches that do
		// not parse are skipped. For example, "-1.234,5 and 7" without US format gives -1234.5 and
		// 7. With US format the first match reads only "-1.234" and gives -1.234.
		List<Number> numbersList = new ArrayList<Number>();
		for(Matcher m = TextUtils2.signedNumberPattern.matcher(numbersString); m.find();) {
			String number = m.group();
			try {
				/* Parse with the requested format: */
				Double value = parseNumber(number, usFormat);
				numbersList.add(value);
			}
			catch(ParseException ex) {
			}
		}

		return numbersList;
	}

	/** Print a URL with fragment, in canonical form i.e. with escaped parts
	 * separated with unescaped '/'. */
	public static String canonicalUrl(final String url2) throws MalformedURLException, URISyntaxException {
		URL javaUrl = new URL(url2);
		String ref = javaUrl.getRef();
		javaUrl = new URI(javaUrl.getProtocol(), javaUrl.getUserInfo(),
				javaUrl.getHost(), javaUrl.getPort(), javaUrl.getPath(), javaUrl.getQuery(), null).toURL();
		String url3;
		if(! isEmpty2(ref)) {
			/* The fragment is appended separately. */
			url3 = javaUrl.toExternalForm() + "#" + ref;
		}
		else
			url3 = javaUrl.toExternalForm();
		return url3;
	}

	public static String resolveUrl(String baseUrl, String stringUrl) {
		if(stringUrl == null) {
			/* Nothing to resolve. */
			return baseUrl;
		}

		try {
			/* This allows doing similar as java.net.URL.URL(String baseUrl, String urlToResolve)
			 * but works with unicode characters where the java.net.URL does not
			 * (since we want to understand unicode URLs, e.g. for domain names).
			 */
			return URIUtils.resolve(new URI(baseUrl), stringUrl).toString();
		}
		catch(Exception ex1) {
			// A scheme here is 1 to 10 letters followed by ':'.
			boolean hasScheme = stringUrl.matches("[a-zA-Z]{1,10}\\:.*");
			if(hasScheme) // e.g. "mailto:D" or "javascript:D" etc
				return stringUrl;

			int schemeEndPos;
			if(stringUrl.startsWith("/") && (schemeEndPos = baseUrl.indexOf("://")) != - 1) {
				/* This is an absolute path: prepend scheme+hostname of baseUrl. */
				schemeEndPos += "://".length();
				int pathStartPos = baseUrl.indexOf('/', schemeEndPos);
				if(pathStartPos != - 1) {
					/* Prepend portion of baseUrl without path: */
					baseUrl = baseUrl.substring(0, pathStartPos);
				}
			}
			else {
				// Only a leading "./" is removed; other dot segments such as "../" are kept as
				// written.
				if(stringUrl.startsWith("./"))
					stringUrl = stringUrl.substring(2);

				/* Relative URLs like "p/E" go also here. */
				baseUrl = getUrlDirectory(baseUrl);
			}
			return baseUrl + stringUrl;
		}
	}

	public static String getBaseUrl(String url) {
		if(url == null)
			return null;

		return getUrlDirectory(url);
	}

	/** This returns everything up to the last '/' */
	public static String getUrlDirectory(String href) {
		int queryStartIndex = href.indexOf('?');
		if(queryStartIndex != - 1) {
			/* Strip the query. */
			href = href.substring(0, queryStartIndex);
		}
		int nameStart = href.indexOf("://");
		int slashIndex = href.lastIndexOf('/');
		if(slashIndex != - 1) {
			// A slash that belongs to "://", or that sits right after it, does not count as a path
			// separator.
			if(nameStart == - 1 || slashIndex > nameStart + "://".length()) {
				return href.substring(0, slashIndex + 1);
			}
		}

		return href + "/";
	}

	/**
	 * Tries java.net.URI, then java.net.URL, then plain text between "//" and the next '/'. A null
	 * host from URI is returned without trying the fallbacks. The text fallback keeps any port,
	 * for example "h:80", and returns the whole string when "//" is missing.
	 */
	public static String getHost2(String urlString) {
		try {
			return new URI(urlString).getHost();
		}
		catch(URISyntaxException e) {
			String part;
			try {
				part = new URL(urlString).getHost();
			}
			catch(MalformedURLException e2) {
				int hostStart = urlString.indexOf("//");
				part = urlString;
				if(hostStart != -1) {
					hostStart += "//".length();
					int hostEnd = urlString.indexOf('/', hostStart);
					if(hostEnd != -1)
						part = urlString.substring(hostStart, hostEnd);
					else
						part = urlString.substring(hostStart);
				}
			}
			return part;
		}
	}

	public static Locale parseLocaleTag(String langTag) {
		/* Use Locale.forLanguageTag() where available: */
		try {
			// Locale.forLanguageTag is looked up by reflection; any Throwable leads to the manual
			// parsing below.
			Method forName = Locale.class.getMethod("forLanguageTag", String.class);
			if(null != forName) {
				Locale locale = (Locale)forName.invoke(null, langTag);
				return locale;
			}
		} catch (Throwable e) {}

		/* Fallback: parse the language tag. */
		String country;
		String language;

		// Splits at the first hyphen only, so "en-US" gives language "en" and country "US".
		int firstHyphen = langTag.indexOf('-');
		if(firstHyphen == -1) {
			/* No country + lang, maybe only language: */
			country = "";
			language = langTag;
		}
		else {
			language = langTag.substring(0, firstHyphen);
			country = langTag.substring(firstHyphen + 1);
			/* May contain further hyphens, whatever. */
		}

		Locale[] potential = Locale.getAvailableLocales();
		// The language and the country must both match case-insensitively; an empty country
		// matches only locales that have no country.
		for(Locale pLoc: potential)
			if(TextUtils2.equalsIgnoreCase2(language, pLoc.getLanguage())
					&& TextUtils2.equalsIgnoreCase2(country, pLoc.getCountry()))
				/* Return cached or equivalent locale. */
				return pLoc;

		/* Didn't find cached locale, create a new one: */
		return new Locale(language, country);
	}

	/**
	 * Returns the lowercased host, or a shorter registrable domain taken from it. A numeric last
	 * label, as in an IPv4 address, keeps the full host. Otherwise OkHttp's topPrivateDomain is
	 * used when HttpUrl.parse accepts the URL, and its result, which may be null, is returned.
	 */
	public static String getMainDomain(String url) {
		if(null == url)
			return null;

		String dmName = getHost2(url);
		try {
			if(dmName == null)
				return null;

			dmName = dmName.toLowerCase();
			int dotPos = dmName.lastIndexOf('.');
			if(dotPos > 0 && dotPos + 1 < dmName.length()) {
				String suffix = dmName.substring(dotPos + 1);
				try {
					/* Numeric last label (e.g. an IP address): keep the host. */
					Integer.parseInt(suffix);
				}
				catch(NumberFormatException ex) {
					try {
						HttpUrl domainName = HttpUrl.parse(url);
						if(domainName != null)
							return domainName.topPrivateDomain();
					}
					catch(Throwable ex2) {
						Logger2.logError(202005172037L, "ok-http-main-domain", ex2);
					}

					/* Walk up the labels until a long enough domain name is found. */
					int secondDotPos = -1, count = 1;
					int lastDomainDot = dotPos - 1;
					while(suffix != null && suffix.length() < dmName.length()) {
						secondDotPos = dmName.lastIndexOf('.', lastDomainDot);

						suffix = dmName.substring(secondDotPos + 1);
						if(suffix.length() <= "xx.info".length())
							/* This could still be a TLD. */
							;
						else if(count <= 1 && (lastDomainDot - secondDotPos) <= 3)
							/* This is likely to be incomplete - unknown TLD? */
							;
						else
							return suffix; /* domain name */

						lastDomainDot = secondDotPos - 1;
						// Past ten labels the RuntimeException is caught below, logged, and the
						// lowercased host is returned.
						if(++count > 10)
							/* Avoid too many lookups. */
							throw new RuntimeException(dmName);
					}
				}
			}
		}
		catch(Throwable ex) {
			// Any failure is logged through Logger2.logError and the host found so far is
			// returned.
			Logger2.logError(936279234238L, "main-domain: " + url, ex);
		}

		return dmName;
	}

	public static String resolveAndNormalize(String baseUrl, String urlToResolve) throws MalformedURLException {
		// Resolution never throws, but normalizeUrl throws MalformedURLException when the resolved
		// string cannot be made into a valid URL.
		String url_resl = resolveUrl(baseUrl, urlToResolve);
		url_resl = normalizeUrl(url_resl);
		return url_resl;
	}
}
