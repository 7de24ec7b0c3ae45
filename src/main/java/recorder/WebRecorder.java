/*
 * Drives an Android WebView while recording macros: it configures the view, installs its own
 * WebViewClient and WebChromeClient, and forwards page lifecycle, errors, SSL and HTTP auth
 * requests, and script messages to every registered RecorderListener. After each page finishes,
 * the startup script is evaluated in the page. That script reports back through the JsBridge
 * listener or JavaScript prompts, and dispatchMessage turns each message into page-ready,
 * page-source, analytics, iframe-follow or parsed MacroAction events. The fields lastUrl, loading,
 * pageReady and navigating are written by one callback and read by others, to suppress repeated
 * notifications and to decide when the view becomes interactive again. Listeners are read at event
 * time, so ones added after construction still receive later callbacks.
 */
package recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

import app.store.PageCache;
import app.html.UrlChecks;
import app.net.RateLimiter;
import app.net.UrlPicker;
import app.keystore.CryptoUtils;
import app.support.AnalyticsLogger;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.TextUtils2;
import me.weltevo.android.AndroidUtils;
import me.weltevo.macros.MacroAction;

public class WebRecorder {
    /**
     * Last main-frame URL seen. It is compared in doUpdateVisitedHistory and onPageStarted to
     * detect real changes, and it is the origin passed with bridge messages.
     */
    public String lastUrl;
    private boolean loading;
    private boolean pageReady;
    /**
     * Set by navigate() and before dispatching a recorded action, so the page start that follows
     * does not raise onNavigateStart. Every onPageStarted clears it.
     */
    private boolean navigating;
    final WebView webView;
    private Collection<RecorderListener> listeners = new ArrayList<RecorderListener>();
    public RecordingState state;
    private String pageSource;
    private byte[] favicon;
    final String startupScript;
    /**
     * The constructor always sets this to true, so evaluateScript uses evaluateJavascript and
     * injectScript evaluates startupScript directly.
     */
    final boolean evaluateJavascript;
    final String logTag = "weltevo::recorder::wv";

    public WebRecorder(WebView webView, PageCache cache, String scriptUrl, JsBridge bridge) {
        this.webView = webView;
        this.evaluateJavascript = true;
        // The scriptUrl argument is kept as the startup script, and injectScript evaluates it as
        // JavaScript source.
        this.startupScript = scriptUrl;
        this.state = new RecordingState();
        // Clears browser data, attaches both clients and the bridge listener, and applies settings
        // before the caller can load anything.
        setupWebView(webView, bridge);
    }

    /**
     * Turns on JavaScript and pinch zoom with the on-screen zoom buttons hidden, then applies the
     * WebViewHelper restrictions.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        WebViewHelper.applySettings(webSettings);
        webView.setFocusable(true);
        webView.setClickable(true);
        webSettings.setDisplayZoomControls(false);
    }

    public class RecorderWebViewClient extends WebViewClient {

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            String currentUrl = view.getUrl();
            // Only a URL different from lastUrl notifies listeners, so a history update for the
            // URL that onPageStarted already recorded fires nothing.
            if (currentUrl.equals(lastUrl)) {
                return;
            }
            lastUrl = currentUrl;
            for (RecorderListener listener : listeners) {
                listener.onUrlChanged(currentUrl);
            }
            super.doUpdateVisitedHistory(view, currentUrl, isReload);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Every resource request is handed to RecordingState together with the current page
            // URL. A null response lets the WebView load the resource normally.
            return state.intercept(url, lastUrl, true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The view becomes usable again and the startup script is injected on every finish.
            // The injected script later sends page-is-ready.
            loading = false;
            setInteractive(true);
            injectScript();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors are only forwarded to listeners, and the base class handler is not called.
            for (RecorderListener listener : listeners) {
                listener.onError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            pageReady = false;
            // A new URL discards the cached source. onNavigateStart fires only for navigations not
            // started by navigate() or a recorded action. For example, when a user taps a link
            // from a to b with navigating false, listeners get onNavigateStart(a, b).
            if (!url.equals(lastUrl)) {
                pageSource = null;
                if (!navigating) {
                    for (RecorderListener listener : listeners) {
                        listener.onNavigateStart(lastUrl, url);
                    }
                }
                lastUrl = url;
            }
            // Cleared here so that a single flagged navigation suppresses only one page start.
            navigating = false;
            // The page stays disabled and dimmed until onPageFinished or a page-ready message
            // re-enables it.
            setInteractive(false);
            for (RecorderListener listener : listeners) {
                listener.onUrlChanged(url);
                listener.onPageStart(url);
            }
            super.onPageStarted(view, url, favicon);
        }

        @TargetApi(8) @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // When the error URL matches neither the current nor the original page URL, the error
            // is for a subresource. It is cancelled without asking listeners and shows only a
            // rate-limited toast keyed by that URL.
            if (!TextUtils2.equalsNullSafe(view.getUrl(), error.getUrl()) && !TextUtils2.equalsNullSafe(view.getOriginalUrl(), error.getUrl())) {
                if (RateLimiter.create("ssl-res-err", 1, 5000L).consume("ssl:" + error.getUrl(), 1, RateLimiter.defaultScope).allow()) {
                    Toast.makeText(webView.getContext(), "SSL error for " + error.getUrl(), Toast.LENGTH_LONG).show();
                }
                handler.cancel();
                return;
            }
            String certFpr;
            certFpr = CryptoUtils.fingerprintOr(WebViewHelper.getX509Certificate(error), "<fingerprint not available>");
            String errorUrl = WebViewHelper.getSslErrorHost(error, lastUrl);
            boolean proceed = false;
            for (RecorderListener listener : listeners) {
                // The |= operator evaluates every listener without short-circuiting. A true result
                // means that listener took charge of the handler. If none does, the base class
                // handling runs.
                proceed |= listener.onSslError(errorUrl, handler, error, certFpr);
            }
            if (!proceed) {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // The URL is used only to choose a default port from its scheme. For example, host a
            // on an https page becomes a:443, and on any other scheme it becomes a:80.
            String url = UrlPicker.firstNonNull(view.getUrl(), lastUrl, view.getOriginalUrl(), "http://" + host);
            if (!host.contains(":")) {
                host += ("https".equalsIgnoreCase(Uri.parse(url).getScheme()) ? ":443" : ":80");
            }
            for (RecorderListener listener : listeners) {
                listener.onAuthRequest(host, realm, handler);
            }
        }

        @TargetApi(12) @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both branches return true, so the WebView never loads the URL itself. Blocked URLs
            // are logged and produce a rate-limited toast. Allowed ones go through loadPage, which
            // disables the view first.
            try {
                UrlChecks.checkHttpUrl(url);
            } catch (UrlChecks.InvalidUrlException e) {
                Logger2.logError(68923532L, "blocked URL", e);
                if (RateLimiter.create("blocked " + e.getMessage(), 1, RateLimiter.defaultScope).consume("blocked", 2, RateLimiter.defaultScope).allow()) {
                    Toast.makeText(view.getContext(), "URL blocked: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return true;
            }
            loadPage(url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Sub-frame navigations return true and are therefore cancelled. Only main-frame
            // requests reach the URL checks.
            if (request.isForMainFrame()) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
            return true;
        }
    }

    private void injectScript() {
        if (evaluateJavascript) {
            evaluateScript(startupScript);
        } else {
            injectScriptTag("http://localhost:2353/webviewMacro12592789.js");
        }
    }

    private void injectScriptTag(String url) {
        evaluateScript("(function() { var e=document.createElement('script');e.type='text/javascript';e.src='" + url +
                "'; e.async=false;document.getElementsByTagName('head').item(0).appendChild(e);})()");
    }

    /**
     * Interaction is disabled before the load starts. onPageFinished or onPageReady re-enable it.
     */
    public void loadPage(String url) {
        setInteractive(false);
        webView.loadUrl(url);
    }

    private class ScriptMessageBridge implements JsBridge.JsMessageListener {
        @Override
        public void message(final String request) {
            // Bridge messages are posted to the main looper, so dispatchMessage and the listeners
            // run on the UI thread, the same thread as the WebView callbacks.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // lastUrl is read when the Runnable runs, not when the message arrives.
                    dispatchMessage(lastUrl, request);
                }
            });
        }
    }

    /**
     * The prefix checks run in order, and the first match handles the message and returns.
     * Anything left over is parsed as a MacroAction line. For example, "analytics\tcat\tlabel"
     * splits into three parts and calls logAction(cat, label). "analytics\tname" calls
     * logSimpleEvent(name). A bare "analytics" does nothing.
     */
    private void dispatchMessage(String originFrame, String request) {

        if (request.length() > 150) {
            request.substring(0, 140);
        }

        if ("page-is-ready".equals(request)) {
            onPageReady(originFrame);
            return;
        }

        // Everything after the prefix becomes the cached page source and is passed to listeners
        // with the origin frame.
        if (request.startsWith("source8262913567: ")) {
            pageSource = request.substring("source8262913567: ".length());
            for (RecorderListener listener : listeners) {
                listener.onPageSource(originFrame, pageSource);
            }
            return;
        }

        if (request.startsWith("analytics")) {
            String[] parts = request.split("\t", 3);
            if (parts.length > 2) {
                AnalyticsLogger.logAction(parts[1], parts[2]);
            } else if (parts.length > 1) {
                AnalyticsLogger.logSimpleEvent(parts[1]);
            }
            return;
        }

        // These messages are consumed here so they are never parsed as actions.
        if (request.startsWith("content-modified")) {
            return;
        }

        if (request.startsWith("ajax:")) {
            return;
        }

        // The selector is everything after the first tab. An iframe-follow message with no tab
        // falls through to action parsing.
        if (request.startsWith("iframe-follow") && request.contains("\t")) {
            String clickSel = request.substring(request.indexOf('\t') + 1);
            for (RecorderListener listener : listeners) {
                listener.onIframeFollow(originFrame, clickSel);
            }
            return;
        }

        // Set before parsing, so a page start caused by the recorded action is not reported as
        // onNavigateStart. It stays set even when parsing fails.
        navigating = true;
        try {
            MacroAction act = MacroAction.parseLine(request, originFrame, true);
            for (RecorderListener listener : listeners) {
                listener.onAction(act);
            }
        } catch (ParseException e) {
            // A parse failure is only printed, and listeners receive nothing for that message.
            System.err.println("parse failed: " + e.getLocalizedMessage());
        }
    }

    private void onPageReady(String url) {
        pageReady = true;
        // If a load is still running, onPageFinished re-enables the view instead. Listeners are
        // told about readiness in either case.
        if (!loading) {
            setInteractive(true);
        }
        for (RecorderListener listener : listeners) {
            listener.onReady(url);
        }
    }

    public static interface RecorderListener {
        void onPageSource(String lastUrl, String pageSource);
        void onUrlChanged(String url);
        void onPageStart(String url);
        void onError(int errorCode, String description, String url);
        void onNavigateStart(String from, String to);
        void onAuthRequest(String host, String realm, HttpAuthHandler handler);
        /**
         * Returning true claims the error and its handler. Otherwise the base class handling
         * applies.
         */
        boolean onSslError(String errorUrl, SslErrorHandler handler, SslError error, String certFpr);
        void onAction(MacroAction act);
        void onReady(String url);
        void onProgress(int newProgress);
        void onIframeFollow(String originFrame, String clickSel);
    }

    @SuppressLint("ClickableViewAccessibility")
    void setupWebView(WebView mWebView, JsBridge bridge) {
        // Cookies, storage and saved credentials are wiped before the clients are attached, so
        // each recorder starts from an empty session.
        WebViewHelper.clearBrowserData(mWebView.getContext());
        attachClients(mWebView, bridge);
        WebSettings webSettings = mWebView.getSettings();
        configureWebView(mWebView);
        // Forces network loads so cached pages do not hide requests from shouldInterceptRequest.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch(action) {
                    // ACTION_DOWN has no break, so it runs the same focus logic as ACTION_UP. The
                    // listener always returns false, so the WebView still handles the touch
                    // itself.
                    case MotionEvent.ACTION_DOWN:
                        // TODO: pass on to UI
                    case MotionEvent.ACTION_UP:
                        // TODO: pass on to UI
                        if (view.hasFocus()) {
                            return false;
                        }
                        view.requestFocus();
                        view.requestFocusFromTouch();
                        return false;
                }
                return false;
            }
        });
    }

    public void requestHtmlSource() {
        // Calls a function that the injected startup script is expected to define. The answer
        // comes back as a page-source message through dispatchMessage.
        evaluateScript("retrieveHtmlSource();");
    }

    private void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void navigate(String url, boolean rec) {
        navigating = true;
        if (Uri.parse(url).getScheme() == null) {
            url = "http://" + url;
        }
        webView.stopLoading();
        loadPage(url);

        if (rec) {
            MacroAction action = new MacroAction(MacroAction.Type.Address, url);
            for (RecorderListener listener : listeners) {
                listener.onAction(action);
            }
        }
    }

    public void addListener(RecorderListener listener) {
        listeners.add(listener);
    }

    public void attachClients(WebView mWebView, JsBridge bridge) {
        mWebView.setWebViewClient(createWebViewClient());
        mWebView.setWebChromeClient(createChromeClient());
        bridge.setMessageListener(new ScriptMessageBridge());
    }

    protected WebChromeClient createChromeClient() {
        return new RecorderChromeClient();
    }

    protected WebViewClient createWebViewClient() {
        return new RecorderWebViewClient();
    }

    public void setInteractive(boolean interactive) {
        webView.setEnabled(interactive);
        webView.setFocusableInTouchMode(interactive);
        webView.setFocusable(interactive);
        webView.setClickable(interactive);
        webView.setLongClickable(interactive);
        // A non-interactive view is also drawn at half opacity.
        setDimmed(!interactive);
    }

    @TargetApi(19)
    public void evaluateScript(String script) {
        if (evaluateJavascript) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public byte[] getFavicon() {
        return favicon;
    }

    public String getPageSource() {
        return pageSource;
    }

    public class RecorderChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            for (RecorderListener listener : listeners) {
                listener.onProgress(newProgress);
            }
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            // beforeunload dialogs are confirmed automatically, so pages cannot block navigation
            // during recording.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            try {
                // Prompts are a second message channel. Here dispatch runs synchronously with the
                // prompt's url as origin, and the finally block answers the prompt even when
                // dispatch throws.
                dispatchMessage(url, message);
            } finally {
                result.confirm(defaultValue != null ? defaultValue : "weltevo");
            }
            return true;
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            try {
                // Only a successful PNG encoding replaces the stored favicon. On a failure the
                // error is logged and the previous icon is kept.
                byte[] pngData = AndroidUtils.compressPng(icon);
                if (pngData != null) {
                    favicon = pngData;
                }
            } catch (Throwable e) {
                Logger2.logError(298729798, "favicon", e);
            }
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        }
    }

    @TargetApi(11) private void setDimmed(boolean dim) {
        webView.setAlpha(dim ? 0.5f : 1);
    }
}
