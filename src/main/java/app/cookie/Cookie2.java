package app.cookie;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.utils.DateUtils;

/**
 * One cookie: name, value and the attributes of its Set-Cookie header.
 */
public class Cookie2 {
    private static final String[] DATE_PATTERNS = {
        "EEE dd MMM yyyy HH:mm:ss zzz", "EEE dd-MMM-yyyy HH:mm:ss zzz",
        "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };

    private final String name;
    private final String value;
    private String domain;
    private String path;
    private long expiry = -1L;
    private boolean secure;
    private boolean httpOnly;

    public Cookie2(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Parses Set-Cookie text: at most {@code limit} cookies, split at commas, each
     * "name=value" followed by ";"-separated attributes. A cookie without '=' throws
     * IllegalArgumentException when {@code strict}, else it is skipped.
     */
    public static List<Cookie2> parseAll(String header, boolean strict, int limit) {
        List<Cookie2> cookies = new ArrayList<>();
        for (String part : header.split(",", limit)) {
            String[] attrs = part.split(";");
            String[] nameValue = attrs[0].trim().split("=", 2);
            if (nameValue.length < 2 || nameValue[0].isEmpty()) {
                if (strict)
                    throw new IllegalArgumentException("not a cookie: " + attrs[0]);
                continue;
            }
            Cookie2 cookie = new Cookie2(nameValue[0].trim(), nameValue[1].trim());
            for (int i = 1; i < attrs.length; i++) {
                String[] attr = attrs[i].trim().split("=", 2);
                String key = attr[0].trim().toLowerCase();
                String arg = attr.length > 1 ? attr[1].trim() : "";
                if (key.equals("domain")) {
                    cookie.setDomain(arg);
                } else if (key.equals("path")) {
                    cookie.setPath(arg);
                } else if (key.equals("secure")) {
                    cookie.setSecure(true);
                } else if (key.equals("httponly")) {
                    cookie.httpOnly = true;
                } else if (key.equals("expires")) {
                    Date date = DateUtils.parseDate(arg, DATE_PATTERNS);
                    if (date != null)
                        cookie.setExpiry(date.getTime());
                } else if (key.equals("max-age")) {
                    try {
                        cookie.setExpiry(System.currentTimeMillis() + Long.parseLong(arg) * 1000L);
                    } catch (NumberFormatException e) {
                        // an unreadable max-age leaves the expiry as it is
                    }
                }
            }
            cookies.add(cookie);
        }
        return cookies;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The expiry time in milliseconds, or -1 for a session cookie. */
    public long getExpiryDate() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isHttpOnly() {
        return httpOnly;
    }
}
