/*
 * Static helpers for the recorder's WebView: restrictive settings, wiping cookies, storage and
 * saved credentials, SSL error details, Accept-Language and viewport switches, and animated
 * scrolling. Several helpers reach private platform fields by reflection or call APIs that may be
 * missing, and each such call is wrapped in a catch of Throwable. A failure therefore skips that
 * step or yields null or false instead of propagating. WebRecorder uses applySettings,
 * clearBrowserData, getX509Certificate and getSslErrorHost. scrollToPoint computes a target and
 * hands it to smoothScrollTo, which re-posts itself until its Scroller finishes.
 */
package recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;

import app.util.Logger2;
import app.util.StringUtils;
import app.util.TextUtils2;
import me.weltevo.R;

public class WebViewHelper {
    /**
     * Each call that may be unavailable on the running platform is wrapped separately, so one
     * failure does not stop the remaining settings.
     */
    @TargetApi(21)
    public static void applySettings(WebSettings webSettings) {
        try {
            webSettings.setSavePassword(false);
        } catch (Throwable ignored) {
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setSaveFormData(false);

        try {
            webSettings.setAllowContentAccess(false);
        } catch (Throwable ignored) {
        }
        try {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        } catch (Throwable ignored) {
        }
        try {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        } catch (Throwable ignored) {
        }

        try {
            // The method is looked up by name, so the code runs whether or not it exists. A
            // missing method throws from getMethod and is caught below.
            Method setPluginStateMethod = webSettings.getClass().getMethod("setPluginsEnabled", Boolean.TYPE);
            if (setPluginStateMethod != null) {
                setPluginStateMethod.invoke(webSettings, false);
            }
        } catch (Throwable ignored) {
        }

        try {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        } catch (Throwable ignored) {
        }
    }

    public static void clearBrowserData(Context context) {
        // CookieSyncManager.getInstance, used in syncCookies, requires createInstance to have been
        // called first.
        CookieSyncManager.createInstance(context);
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();
        syncCookies();

        WebViewDatabase db = WebViewDatabase.getInstance(context);
        if (db != null) {
            db.clearHttpAuthUsernamePassword();
            try {
                db.clearUsernamePassword();
            } catch (Throwable ignored) {
            }
        }

        WebStorage.getInstance().deleteAllData();
        // Client certificate choices are cleared without a completion callback.
        WebView.clearClientCertPreferences(null);
    }

    public static void syncCookies() {
        try {
            // A failure of the legacy sync is only logged, and flush still runs afterwards.
            CookieSyncManager.getInstance().sync();
        } catch (Throwable e) {
            Logger2.logError(89272752892L, "cookies.sync", e);
        }
        CookieManager.getInstance().flush();
    }

    @TargetApi(8) public static String getSslErrorMessage(SslError error, Resources resources) {
        String[] errorMessages = resources.getStringArray(R.array.certificate_errors);
        int errorCode;
        try {
            errorCode = error.getPrimaryError();
        } catch (Throwable e) {
            // An unreadable code, or one outside the array, falls back to the last message. For
            // example, with six messages code 9 maps to index 5. The resource array must not be
            // empty.
            errorCode = errorMessages.length - 1;
            Logger2.logError(82629661082L, "cert-primary-error", e);
        }
        if (errorCode < 0 || errorCode >= errorMessages.length) {
            errorCode = errorMessages.length - 1;
        }
        String message = errorMessages[errorCode];
        return message;
    }

    public static boolean isDesktopUserAgent(WebSettings webSettings) {
        String userAgent = webSettings.getUserAgentString();
        // A user agent counts as desktop when it is non-empty and mentions neither iPhone nor
        // Android.
        return !StringUtils.isEmpty(userAgent) &&
                !StringUtils.contains(userAgent, "iPhone") &&
                !StringUtils.contains(userAgent, "Android");
    }

    public static String getAcceptLanguage(WebSettings webSettings) {
        String language;
        try {
            // Reads a private field by reflection and returns null if the field is absent or
            // unreadable.
            Field acceptLang = webSettings.getClass().getDeclaredField("mAcceptLanguage");
            acceptLang.setAccessible(true);
            language = (String) acceptLang.get(webSettings);
        } catch (Throwable e) {
            language = null;
        }
        return language;
    }

    @TargetApi(8)
    public static X509Certificate getX509Certificate(SslError error) {
        X509Certificate x509Certificate;
        try {
            SslCertificate sslCertificate = error.getCertificate();
            Field mX509CertificateField = sslCertificate.getClass().getDeclaredField("mX509Certificate");
            mX509CertificateField.setAccessible(true);
            // The certificate comes from a private field. A failure returns null, which
            // WebRecorder turns into a placeholder fingerprint.
            x509Certificate = (X509Certificate) mX509CertificateField.get(sslCertificate);
        } catch (Throwable e) {
            Logger2.logError(9084230551L, "mX509Certificate", e);
            x509Certificate = null;
        }
        return x509Certificate;
    }

    @TargetApi(14)
    public static String getSslErrorHost(SslError error, String lastUrl) {
        try {
            // The error's own URL takes priority, and the lastUrl argument is used only if reading
            // it throws. If host extraction then fails, the whole URL is returned.
            lastUrl = error.getUrl();
        } catch (Throwable e) {
            Logger2.logError(728561291800L, "sslerror-address", e);
        }
        String errorUrl;
        try {
            errorUrl = TextUtils2.getHost2(lastUrl);
        } catch (Throwable e) {
            Logger2.logError(728561291800L, "sslerror-host", e);
            errorUrl = lastUrl;
        }
        return errorUrl;
    }

    public static boolean setAcceptLanguage(WebSettings webSettings, String newAcceptLanguage) {
        boolean success;
        try {
            // Returns true only when the reflective write succeeded.
            Field acceptLang = webSettings.getClass().getDeclaredField("mAcceptLanguage");
            acceptLang.setAccessible(true);
            acceptLang.set(webSettings, newAcceptLanguage);
            success = true;
        } catch (Throwable e) {
            success = false;
        }
        return success;
    }

    public static void setViewportMode(WebSettings webSettings, WebView webView, boolean overviewModeOn) {
        if (overviewModeOn) {
            // Overview mode turns wide viewport off, fits the page and starts at 100 percent. The
            // other branch only enables wide viewport and leaves the remaining settings unchanged.
            webSettings.setUseWideViewPort(false);
            webSettings.setLoadWithOverviewMode(true);
            webView.setInitialScale(100);
        } else {
            webSettings.setUseWideViewPort(true);
        }
    }

    public static boolean applyOverviewMode(WebSettings webSettings) {
        // Overview loading follows the desktop check, and the result is returned so callers can
        // pass it on to setViewportMode.
        boolean overviewModeOn = WebViewHelper.isDesktopUserAgent(webSettings);
        webSettings.setLoadWithOverviewMode(overviewModeOn);
        return overviewModeOn;
    }

    public static void scrollToPoint(final WebView webView, double pageX, double pageY) {
        double scale = webView.getScale();
        // Page coordinates times scale give view pixels, and subtracting half the view size
        // centres the point. With pageX 800, scale 1.5 and width 600: 1200 - 300 = 900, which the
        // next lines keep within the scrollable range.
        double scrollX = pageX * scale - webView.getWidth() / 2;
        double scrollY = pageY * scale - webView.getHeight() / 2;
        // No public content width exists, so the horizontal end is left to the web view's own scroll bounds.
        scrollX = Math.max(0.0, scrollX);
        // The upper bound is content height times scale minus view height. With content 1000,
        // scale 1 and view height 1200, min gives -200 and max clamps it to 0, so a short page
        // never scrolls vertically.
        scrollY = Math.max(0.0, Math.min(scrollY, webView.getContentHeight() * scale - webView.getHeight()));
        // The animation to the computed position lasts 2000 ms.
        smoothScrollTo(webView, scrollX, scrollY, 2000);
    }

    /**
     * Scrolls the web view to the given position over the given duration.
     */
    public static void smoothScrollTo(final WebView webView, final double scrollX, final double scrollY, final int durationMillis) {
        final int startX = webView.getScrollX();
        final int startY = webView.getScrollY();

        final Scroller scroller = new Scroller(webView.getContext());

        // Deltas run from the current scroll position and are truncated to int pixels.
        scroller.startScroll(startX, startY, (int)(scrollX - startX), (int)(scrollY - startY), durationMillis);
        // Each run moves to the Scroller's current position and re-posts itself until the Scroller
        // finishes. An exception is logged and ends the loop, because the Runnable is then not
        // posted again.
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    scroller.computeScrollOffset();
                    webView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
                    if (!scroller.isFinished())
                        webView.post(this);
                } catch (Throwable e) {
                    Logger2.logError(16892529L, "scroll", e);
                }
            }
        });
    }
}
