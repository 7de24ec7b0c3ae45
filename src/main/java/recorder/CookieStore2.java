package recorder;

import android.net.Uri;
import android.webkit.CookieManager;

import java.util.Collection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import app.cookie.Cookie2;
import app.util.CookieUtils;

/**
 * The cookies a WebView session holds: the pages it loaded are recorded, and load() reads the
 * WebView's cookies for each of them from the CookieManager (name and value only; the domain is
 * the page's host). A later read of the same cookie replaces the earlier one.
 */
public class CookieStore2 {

    private final Set<String> pages = new LinkedHashSet<>();
    private final Map<String, Cookie2> cookies = new LinkedHashMap<>();

    public synchronized void recordPage(String url) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            pages.add(url);
        }
    }

    public synchronized void load() {
        CookieManager cookieManager = CookieManager.getInstance();
        for (String page : pages) {
            String header = cookieManager.getCookie(page);
            if (header == null) {
                continue;
            }
            String host = Uri.parse(page).getHost();
            for (Cookie2 cookie : CookieUtils.parseSimpleCookies(header)) {
                cookie.setDomain(host);
                cookies.put(host + "\t" + cookie.getName(), cookie);
            }
        }
    }

    public synchronized Collection<Cookie2> snapshot() {
        return new ArrayList<>(cookies.values());
    }
}
