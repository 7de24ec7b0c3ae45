package app.net;

import app.util.TextUtils2;
import app.util.StringUtils;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

    public static Pattern linkPattern;

    public static String decodeSafely(String url) {
        try {
            // Any exception from cleaning returns the input unchanged.
            return TextUtils2.cleanText(url);
        }
        catch (Exception ignored) {
            return url;
        }
    }

    public static CharSequence buildQuery(Map<String, Object> parameters) {
        try {
            StringBuilder result = new StringBuilder();
            boolean firstField = true;
            for (Map.Entry<String, Object> kv : parameters.entrySet()) {
                // The separator goes before every field but the first, so there is no leading or
                // trailing "&"; an empty map yields an empty sequence.
                if( firstField ) {
                    firstField = false;
                }
                else {
                    result.append("&");
                }

                result.append(URLEncoder.encode(kv.getKey(), "UTF-8"));
                result.append("=");
                Object value = kv.getValue();
                // A null value still emits the key, giving "key=" with an empty value.
                if( value != null ) {
                    String text;
                    // A Double with a whole value is written without a fraction, so 3.0 becomes
                    // "3" while 2.5 stays "2.5"; values beyond the long range fail the test and
                    // use toString.
                    if( (value instanceof Double) && (((Double)value).doubleValue() == ((Double)value).longValue()) ) {
                        text = "" + ((Double) value).longValue();
                    }
                    else {
                        text = value.toString();
                    }
                    result.append(URLEncoder.encode(text, "UTF-8"));
                }
            }
            return result;
        }
        catch (UnsupportedEncodingException uee) {
            // utf-8 should be available
            throw new Error(uee);
        }
    }

    /**
     * Rewrites links on a page based on the relative location of the page
     * so that they point to absolute locations.
     */
    public static FilterTemplate rewriteLinks(String html, String url) {

        HtmlEditor result = new HtmlEditor();

        if( linkPattern == null ) {
            // Group 2 is the quoted value; the backreference requires the same closing quote, and
            // the reluctant match stops at the first one.
            linkPattern = Pattern.compile("(?i:href|src)=([\"'])([a-zA-Z0-9\\-._~:/?#\\[\\]@!$&'()*,;%=|+]+?)\\1");
        }
        Matcher m = linkPattern.matcher(html);
        while( m.find() ) {
            String target = m.group(2);
            // Any target starting with "http:" or "https:" in any case is only decoded, not resolved.
            if( target.regionMatches(true, 0, "http:", 0, 5) || target.regionMatches(true, 0, "https:", 0, 6) ) {
                // absolute link
                result.addLink(m.start(2), m.end(2), decodeSafely(target));
                continue;
            }

            if( target.startsWith("//") ) {
                // double-slash url means "use the same scheme as the page that linked to this"
                String useProtocol;
                // Only a page URL containing "http:" keeps plain http; a null or other page URL
                // gets "https:".
                if( (url != null) && StringUtils.containsIgnoreCase(url, "http:") ) {
                    useProtocol = "http:";
                }
                else {
                    useProtocol = "https:";
                }
                result.addLink(m.start(2), m.end(2), decodeSafely(useProtocol + target));
                continue;
            }

            // Script targets are left exactly as written.
            if( StringUtils.containsIgnoreCase(target, "javascript:") ) {
                continue;
            }

            // Remaining targets are resolved against the page URL.
            String newLocation = TextUtils2.resolveUrl(url, decodeSafely(target));
            result.addLink(m.start(2), m.end(2), newLocation);
        }

        return new FilterTemplate(html, result);
    }

    /**
     * Attempts to extract the protocol from a URL.  If the URL is not a valid URL, this returns
     * the lower-cased part before "://" if present, or the input unchanged otherwise.
     */
    public static String protocolOf(String url) {
        try {
            return new URL(url).getProtocol();
        }
        catch (MalformedURLException ignored) {
            // not a valid URL; fall back to cutting off everything from "://"
            int idx = url.indexOf("://");
            if( idx > 0 ) {
                url = url.substring(0, idx).toLowerCase();
            }
            return url;
        }
    }

    public static String stripFragment(String location) {
        int ndx = location.indexOf('#');
        return (ndx < 0) ? location : location.substring(0, ndx);
    }

    public static String stripExtension(String location) {
        int ndx = location.lastIndexOf(".");
        if( ndx < 0 ) {
            return location;
        }

        // For example "name.co.uk" becomes "name.co" here and then "name".
        location = location.substring(0, ndx);

        // cheap-and-dirty check for .co.uk, .co.ck and .co.nz !
        if( location.endsWith(".co") ) {
            location = location.substring(0, location.length() - 3);
        }

        return location;
    }
}
