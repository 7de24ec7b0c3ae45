package me.weltevo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.support.AppLinks;
import app.support.UsageTracker;
import app.ui.BaseActivity;
import app.util.StringUtils;
import recorder.WebViewHelper;

import com.google.android.material.snackbar.Snackbar;

import java.util.logging.Logger;

import me.weltevo.R;

/**
 * Display an embedded Web browser.
 */
public class BrowserActivity extends BaseActivity {

   /**
    * Read by onCreateOptionsMenu, which runs after onCreate, so the value chosen in loadInitialUrl
    * applies.
    */
   public boolean showMenu;

   // if page failed to load, hide it behind splash
   public boolean loadFailed;

   // URL to load on refresh
   public String homeUrl;

   // connection failure snackbar
   public Snackbar connectionSnackbar;

   public static Intent newIntent(Context context, String url) {
      Intent intent = new Intent(context, BrowserActivity.class);
      intent.putExtra("url", url);
      return intent;
   }

   @Override
   public void onBackPressed() {
      // Back walks the WebView history first and only leaves the screen when there is none.
      if (webView.canGoBack()) {
         webView.goBack();
      } else {
         super.onBackPressed();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_browser);

      webView = (WebView)findViewById(R.id.browser_webview);
      progressSpinner = (ProgressBar)findViewById(R.id.browser_progress_spinner);
      progressBar = (ProgressBar)findViewById(R.id.browser_progress_bar);

      configureWebView();

      loadInitialUrl();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      if (showMenu) {
         // Inflate the menu; this adds items to the action bar if it is present.
         getMenuInflater().inflate(R.menu.browser, menu);
      }
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.browser_menu_refresh) {
         // homeUrl is only set after a load error. From then on, refresh loads the failing URL
         // rather than reloading the current page.
         if (homeUrl == null) {
            webView.reload();
         } else {
            webView.loadUrl(homeUrl);
         }
         return true;
      } else if (item.getItemId() == android.R.id.home) {
         this.finish();
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   @SuppressLint("SetJavaScriptEnabled")
   public final void configureWebView() {
      WebSettings webSettings = webView.getSettings();

      webSettings.setJavaScriptEnabled(true);

      // don't use cache for android WebViews
      webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

      // Called after setCacheMode and before setUseWideViewPort, so the cache mode set above, if
      // applySettings also sets one, and the later wide-viewport false are what remain in effect.
      WebViewHelper.applySettings(webSettings);

      webSettings.setUseWideViewPort(false);

      webView.setWebViewClient(new BrowserWebViewClient());
      webView.setWebChromeClient(new ProgressChromeClient());
   }

   public final void logMessage(String message) {
      Logger.getLogger("browser").info(message);
   }

   public final void loadInitialUrl() {
      // The loading state set here is cleared in onPageFinished.
      setLoading(true);
      showMenu = true;

      String url = getIntent().getStringExtra("url");
      boolean appPage = false;

      WebSettings settings = webView.getSettings();

      // does intent have a URL?  if not, check if it has an intent uri
      if (url == null) {
         // see if there's an internal URI given us (for showing licenses and privacy)
         String intentData = getIntent().getDataString();
         if (intentData != null) {
            // Only these two intent data markers are recognised, ignoring case.
            if (StringUtils.containsIgnoreCase(intentData, "me.weltevo.privacy")) {
               url = "http://app.example/privacy-policy?t=" + UsageTracker.getInstance(this).getTermsSignedTime();
               setTitle(R.string.about_privacy_policy);
            } else if (StringUtils.containsIgnoreCase(intentData, "me.weltevo.licenses")) {
               // The bundled licenses page uses overview mode and shows no menu.
               settings.setLoadWithOverviewMode(true);

               appPage = true;
               setTitle(R.string.about_licenses);
               showMenu = false;
               url = "file:///android_asset/licenses.html";
            }
         }
      }

      // Universal file-URL access is turned on only for the bundled licenses page.
      if (appPage) {
         // allow file access from within other files; this is loading our internal resources
         settings.setAllowUniversalAccessFromFileURLs(true);
      }

      // enable dark mode when it's dark
      if (isNightMode() && Build.VERSION.SDK_INT >= 29) {
         // setForceDark needs API 29, hence the SDK check.
         settings.setForceDark(WebSettings.FORCE_DARK_ON);
      }

      webView.loadUrl(url);
   }

   public class ProgressChromeClient extends WebChromeClient {

      @Override
      public void onProgressChanged(WebView view,  int newProgress) {
         updateProgress(newProgress);
      }
   }

   public class BrowserWebViewClient extends WebViewClient {

      @Override
      public void onLoadResource(WebView view, String url) {
         logMessage("load resource: " + url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         setLoading(false);

         // loadFailed was set by onReceivedError during this load, and keeps the page hidden
         // behind the failure snackbar.
         if (loadFailed) {
            webView.setAlpha(0);

         } else {
            webView.setAlpha(1);

            // remove message bar if visible
            if (connectionSnackbar != null) {
               connectionSnackbar.dismiss();
               connectionSnackbar = null;
            }
         }

         super.onPageFinished(view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         super.onPageStarted(view, url, favicon);

         // reset failure state on new page
         loadFailed = false;
      }

      /**
       * On connection failure, can present a button that allows retry.
       */
		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, final String failingUrl) {
         // This runs before onPageFinished for the same load, which then sees loadFailed.
         loadFailed = true;

         // show message about page load failure
         View parentView = findViewById(R.id.browser_root);
         // LENGTH_INDEFINITE keeps the bar until it is dismissed, which onPageFinished does after
         // a successful load. The action retries failingUrl.
         connectionSnackbar = Snackbar.make(parentView, R.string.browser_connection_problem, Snackbar.LENGTH_INDEFINITE);
         connectionSnackbar.setAction(R.string.navigate_menu_reload, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
               webView.loadUrl(failingUrl);
            }
         });
         connectionSnackbar.show();

         // after a failure here, the refresh button would load the currently failed URL.
         homeUrl = failingUrl;

         // stop the failed load
         webView.stopLoading();

         // hide the webview so it appears empty
         webView.setAlpha(0);
		}

      /**
       * Handle email links specially, by launching an email client.
       */
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         if (url.startsWith("email://")) {
            String recipient = url.substring("email://".length());
            String title = AppLinks.getSupportEmail();
            AppLinks.sendFeedbackEmail(BrowserActivity.this, title, null, recipient);
            return true;
         }

         return false;
      }
   }

}
