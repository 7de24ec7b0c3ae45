/*
 * Shows a web-hosted feedback page inside a WebView and logs a launch event when it is opened.
 * Before the page loads, onCreate stores the usage tracker's user id in a cookie and sets up
 * JavaScript, DOM storage, zoom and caching. Back presses step through the page history; the Up
 * action closes the activity.
 */
package me.weltevo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.weltevo.R;
import app.support.AnalyticsLogger;
import app.support.UsageTracker;

import java.util.Objects;

public class FeedbackActivity extends Activity {

    private WebView feedbackView;

    /**
     * Records the "feedback" analytics event on every call, right after asking the system to start
     * the activity.
     */
    public static void launch(final Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
        AnalyticsLogger.logSimpleEvent("feedback");
    }

    /**
     * getUrl() may be null before anything loads; Objects.equals then reports no match, so the
     * choice falls to canGoBack().
     */
    @Override
    public void onBackPressed() {
        // On the feedback start pages, back leaves the activity instead of navigating the web view
        if (!Objects.equals(feedbackView.getUrl(), "https://feedback.userreport.com/USERREPORT_APP_ID")
                && !Objects.equals(feedbackView.getUrl(), "https://feedback.userreport.com/USERREPORT_APP_ID#ideas/popular")
                && feedbackView.canGoBack()) {
            feedbackView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        feedbackView = (WebView)findViewById(R.id.feedback_webview);

        String userId = UsageTracker.getInstance(getApplicationContext()).getGuid();
        // Stores the tracker's id as a cookie for the feedback host, and sync() writes it out
        // before loadUrl runs below.
        CookieManager.getInstance().setCookie("http://feedback.userreport.com", "__bpn_uid=" + userId);
        CookieSyncManager.getInstance().sync();

        WebSettings settings = feedbackView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);
        // Uses cached content whenever it exists, even if it has expired, and goes to the network
        // only when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        feedbackView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Stops the failing load and shows a plain message instead of the WebView's own
                // error page.
                view.stopLoading();
                view.loadData("There was a connection problem. Please try again later.", "text/html", "utf-8");
            }
        });

        feedbackView.loadUrl("https://feedback.userreport.com/USERREPORT_APP_ID");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up in the action bar finishes the activity without walking back through the WebView
        // history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }
}
