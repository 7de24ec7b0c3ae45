package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import app.cookie.Cookie2;
import org.apache.http.impl.cookie.DateUtils;

/** helpers for manipulating cookies */
public class CookieUtils {

	/** matches a date; group 1 is the comma after the day name */
	public static final Pattern DATE_PATTERN = Pattern.compile("(?:Mon|Tue|Wed|Thu|Fri|Sat|Sun)(\\,) \\d{2}[ -][A-Za-z]{3}[ -]\\d{4} \\d{2}:\\d{2}:\\d{2} ");
	
	/**
	 * Header can be in two formats:
	 * 1. simple name=value pairs.
	 * 2. comma separated with attributes which may contain dates.
	 */
	public static List<Cookie2> parseSetCookieHeader(String header) {
		// Any comma or attribute such as Domain, Path, Secure or HttpOnly selects the
		// attribute-aware parser.
		if ( header.contains(",") || DOMAIN_PATTERN.matcher(header).find()||
				PATH_PATTERN.matcher(header).find()||
				SECURE_PATTERN.matcher(header).find()||
				HTTP_ONLY_PATTERN.matcher(header).find())
				return parseCommaSeparated(header);
		
		// simple cookies:
		return parseSimpleCookies(header);
	}

	/** Encode commas and spaces. */
	public static String encodeCookieValue(String value) {
		// Only commas and spaces are encoded, and '%' is left as is; e.g. "a b,c" becomes
		// "a%20b%2Cc".
		if (value.contains(",")) value = value.replace(",", "%2C");
		if (value.contains(" ")) value = value.replace(" ", "%20");
		return value;
	}
	
	public static final Pattern DOMAIN_PATTERN = Pattern.compile("domain=([a-zA-Z0-9\\-\\.]+\\.([a-zA-Z]{2,}|\\d{1,3}))", Pattern.CASE_INSENSITIVE);
	public static final Pattern PATH_PATTERN = Pattern.compile("path=([^;, ]*/[^;, ]*)", Pattern.CASE_INSENSITIVE);
	public static final Pattern SECURE_PATTERN = Pattern.compile("Secure([;,]|$)", Pattern.CASE_INSENSITIVE);
	public static final Pattern HTTP_ONLY_PATTERN = Pattern.compile("HttpOnly([;,]|$)", Pattern.CASE_INSENSITIVE);

	/** Remove the commas inside date expressions, then split on commas. */
	public static List<Cookie2> parseCommaSeparated(String outHeader) {
		// Removes the comma after the day name in dates, so splitting on commas only separates
		// cookies.
		String replaced = StringUtils.replaceGroup(DATE_PATTERN, 1, outHeader, "").toString();
		
		String[] parts = replaced.split(",");
		List<Cookie2> cookies = new ArrayList<Cookie2>();
		for (int i=0; i<parts.length; i++) {
			List<Cookie2> tmp = Cookie2.parseAll(parts[i], false, 1);
			cookies.addAll(tmp);
		}
		return cookies;
	}
	public static List<Cookie2> parseSimpleCookies(String outHeader) {
		// split into name=value pairs; pairs without '=' are skipped
		String[] parts = outHeader.split(";\\s*");
		List<Cookie2> cookies = new ArrayList<Cookie2>();
		for (int i=0; i<parts.length; i++) {
			// Limit 2 keeps later '=' in the value: "k=a=b" gives name "k", value "a=b".
			String[] nameValue = parts[i].trim().split("=", 2);
			if (nameValue.length == 2)
				cookies.add(new Cookie2(nameValue[0], nameValue[1]));
		}
		return cookies;
	}

	/** Format the cookies for a Cookie: header, without attributes. */
	public static CharSequence formatCookieHeader(Collection<Cookie2> cookies) {
		return formatCookies(cookies, false, null, "; ");
	}
	
	/** format all the cookies together, skipping duplicates; attributes only if requested. */
	public static CharSequence formatCookies(Collection<Cookie2> cookies, boolean attributes, String nameValueSep, String pairSep) {
		// Empty input gives "" and never null.
		if (cookies.size() <= 0) return "";
		StringBuilder sb = new StringBuilder(cookies.size()*32);
		StringBuilder tmp = new StringBuilder(32);
		Set<String> set = new HashSet<String>();
		for (Cookie2 cookie : cookies) {
			tmp.setLength(0);
			String name = encodeCookieValue(cookie.getName());
			String value = encodeCookieValue(cookie.getValue());
			// escape dots and slashes of cookies named "domain" or "path"
			if ("domain".equalsIgnoreCase(name)) {
				value = value.replace(".", "%2E");
			}
			else if ("path".equalsIgnoreCase(name)) {
				value = value.replace("/", "%2F");
			}
			
			tmp.append(name);
			tmp.append("=");
			tmp.append(value);
			if (!attributes) {
				String str = tmp.toString();
				// Duplicates are detected on the whole formatted string, so the same name with a
				// different value or attributes is kept.
				if (set.add(str)) {
					if (sb.length() > 0) sb.append(pairSep);
					sb.append(str);
				}
				continue;
			}

			if (cookie.getDomain() != null) {
				// nameValueSep is only read when attributes is true, which is why
				// formatCookieHeader passes null.
				tmp.append(nameValueSep);
				tmp.append("Domain=");
				tmp.append(cookie.getDomain());
			}
			if (cookie.getPath() != null) {
				tmp.append(nameValueSep);
				tmp.append("Path=");
				tmp.append(cookie.getPath());
			}
			// An expiry of -1 means no Expires attribute is written.
			if (cookie.getExpiryDate() != -1L) {
				String formatted = DateUtils.formatDate(new Date(cookie.getExpiryDate()));
				tmp.append(nameValueSep);
				tmp.append("Expires=");
				tmp.append(formatted);
			}
			if (cookie.isSecure()) {
				tmp.append(nameValueSep);
				tmp.append("Secure");
			}
			if (cookie.isHttpOnly()) {
				tmp.append(nameValueSep);
				tmp.append("HttpOnly");
			}
			
			String str = tmp.toString();
			if (set.add(str)) {
				if (sb.length() > 0) sb.append(pairSep);
				sb.append(str);
			}
		}
		
		return sb;
	}

	/** Format the cookies for a Set-Cookie: header.  with attributes. */
	public static CharSequence formatSetCookieHeader(Collection<Cookie2> cookies) {
		return formatCookies(cookies, true, "; ", ", ");
	}
}
