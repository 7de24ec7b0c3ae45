package recorder;

import android.content.Context;
import android.webkit.WebView;

import app.AppContext;
import app.html.ReplayHttpClient;
import app.html.WebSession;
import me.weltevo.R;

/**
 * Makes the session a check runs in: a WebViewPage (a WebView that runs the page's scripts) for
 * trackers that need a real browser or when a WebView is handed in, else a ReplayHttpClient (plain
 * HTTP, no scripts). The WebViewPage gets the replay scripts: antw first on each page (messages,
 * page source, clicks and inputs), then jQuery, cssesc, path and aufnahme, which reports the steps
 * the page takes by itself and ends with "script-is-ready".
 */
public class WebSessionFactory {

    private final Context context;
    private boolean webBrowser;
    private WebView webView;
    private String initScript;
    private String startScript;

    public WebSessionFactory(Context context) {
        this.context = context;
    }

    /** True when the check needs a WebView (CheckerService passes job.getRealWebBrowser() || a view). */
    public void setCacheEnabled(boolean webBrowser) {
        this.webBrowser = webBrowser;
    }

    /** A visible WebView to run the check in, or null for one made off screen. */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public WebSession createSession(AppContext appContext) {
        if (!webBrowser) {
            return new ReplayHttpClient(appContext);
        }
        if (startScript == null) {
            initScript = ResourceReader.readRaw(context, R.raw.antw);
            startScript = ResourceReader.readRaw(context, R.raw.jq3, R.raw.cssesc, R.raw.path, R.raw.aufnahme);
        }
        WebViewPage page = new WebViewPage(context, appContext, webView, startScript, initScript);
        page.setPageVisible(webView != null);
        return page;
    }

    /**
     * Whether a finished page's WebView can be kept for the next check. Each check makes its own
     * WebView, so none is kept and the caller clears the page.
     */
    public boolean canReuse(WebView webView, boolean loaded) {
        return false;
    }
}
