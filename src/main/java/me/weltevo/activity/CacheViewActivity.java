/*
 * Shows a job's cached copy of its page in a WebView, with an optional plain-text view of the HTML
 * source. onCreate starts and binds CheckerService. The connection callback resolves the job from
 * the "job" intent extra and runs PageLoadTask. That task reads the cached HTML and derives a base
 * URL off the main thread, then configures the WebView from the job's settings and loads the HTML.
 * Back presses walk the WebView history; CacheWebViewClient clears that history after specific
 * loads.
 */
package me.weltevo.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.logging.Logger;

import app.html.HtmlDocument;
import app.support.AppSettings;
import app.ui.BaseActivity;
import app.util.Logger2;
import app.util.TextUtils2;

import me.weltevo.R;
import me.weltevo.android.SelectableLinkMovement;
import me.weltevo.jobs.Job;
import me.weltevo.service.CheckerService;

import recorder.WebViewHelper;

public class CacheViewActivity extends BaseActivity {

	/**
	 * job must be assigned before PageLoadTask runs, because its onPreExecute and doInBackground
	 * both read it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CheckerService ckService = ((CheckerService.LocalBinder) service).getService();
			// A missing "job" extra yields 0 from Bundle.getInt; getExtras() itself is assumed
			// non-null here.
			int id = getIntent().getExtras().getInt("job");
			updateCounter(id);
			job = ckService.findJobById(id);
			new PageLoadTask().execute(ckService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private void logInfo(String message) {
		Logger.getLogger(logName).info(message);
	}

	private final void loadCachedPage() {
		setLoading(true);
		configureWebView();
		webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
	}

	private final void toggleSourceView(MenuItem item) {
		textMode = !textMode;
		if (textMode) {
			if (sourceView == null)
				initSourceViews();
			webView.setVisibility(View.INVISIBLE);
			sourceView.setVisibility(View.VISIBLE);
			sourceScroller.setVisibility(View.VISIBLE);
			item.setTitle(R.string.cache_menu_viewText);
		} else {
			webView.setVisibility(View.VISIBLE);
			sourceView.setVisibility(View.INVISIBLE);
			sourceScroller.setVisibility(View.INVISIBLE);
			item.setTitle(R.string.cache_menu_viewSource);
		}
	}

	@Override
	public void onBackPressed() {
		// In source mode, back closes the activity rather than returning to the rendered page.
		if (textMode)
			finish();
		else if (webView.canGoBackOrForward(-2))
			webView.goBack();
		else if (webView.canGoBack()) {
			webView.goBack();
			// reload the cached page; the history is cleared once it has finished loading
			if (html != null) {
				historyClearPending = true;
				webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
			}
		} else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMenuHelpEnabled(true);
		setContentView(R.layout.activity_cache_view);

		webView = (WebView) findViewById(R.id.cache_webview);
		progressBar = (ProgressBar) findViewById(R.id.cache_progress);
		CheckerService.startAndBind(this, serviceConnection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cache_view, menu);
		AppSettings settings = AppSettings.getInstance(this);
		// The source toggle is offered only when advanced settings are on.
		if (!settings.isAdvancedEnabled())
			menu.findItem(R.id.cache_menu_source).setVisible(false);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bind done by CheckerService.startAndBind in onCreate.
		unbindService(serviceConnection);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.cache_menu_source) {
			toggleSourceView(item);
			return true;
		} else if (item.getItemId() == R.id.action_settings) {
			SettingsActivity.startSettings(this);
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	private void initSourceViews() {
		sourceView = (TextView) findViewById(R.id.cache_source);
		sourceScroller = (ScrollView) findViewById(R.id.cache_source_scroller);
		sourceView.setText(html);
		sourceView.setMovementMethod(new SelectableLinkMovement());
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView() {
		WebSettings settings = webView.getSettings();
		// JavaScript runs only for jobs flagged to use a real web browser.
		settings.setJavaScriptEnabled(job.getRealWebBrowser());
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setSaveFormData(false);
		settings.setDisplayZoomControls(false);
		// Subresources of the cached HTML come from the WebView cache when present, otherwise from
		// the network.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		WebViewHelper.applySettings(settings);
		WebViewHelper.setViewportMode(webView.getSettings(), webView, job.getDesktopMode());
		String ua = job.getUserAgent();
		if (ua != null) {
			settings.setUserAgentString(ua);
		}
		// Dark mode support
		if (isNightMode() && Build.VERSION.SDK_INT >= 29)
			settings.setForceDark(WebSettings.FORCE_DARK_ON);
		// New clients are installed on every load so progress and load-finished events reach this
		// activity.
		webView.setWebViewClient(new CacheWebViewClient());
		webView.setWebChromeClient(new ProgressChromeClient());
	}

	private Job job;
	private String html;
	private String baseUrl;

	private TextView sourceView;
	private ScrollView sourceScroller;
	private boolean textMode;

	/**
	 * Set in onBackPressed before reloading the cached HTML and consumed by the next
	 * onPageFinished.
	 */
	private boolean historyClearPending;

	private static String logName = "webchangealert::cache";

	private class PageLoadTask extends AsyncTask<CheckerService, Void, Void> {

		@Override
		protected Void doInBackground(CheckerService... params) {

			CheckerService ckService = params[0];
			// The cache is keyed by the job id as text, so job 42 is looked up under "42".
			html = ckService.getPageCache().get(String.valueOf(job.getId()));
			if (html == null) {
				html = "<html><body>No version cached!</body></html>";
			}

			// Any Throwable from parsing is logged and leaves baseUrl null, which sends control to
			// the address-based fallback below.
			baseUrl = null;
			try {
				HtmlDocument hd = new HtmlDocument(html);
				baseUrl = hd.baseHref(null);
			} catch (Throwable e) {
				Logger2.logError(7266468923L, "baseurl", e);
			}
			if (baseUrl == null)
				baseUrl = TextUtils2.getUrlDirectory(job.getAddress());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			loadCachedPage();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the toolbar shows the job before
			// the page is ready.
			setSubtitle(job.getName());
			setToolbarIconRes(job.getId());
		}
	}

	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			updateProgress(newProgress);
		}
	}

	private class CacheWebViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			logInfo("load resource: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			setLoading(false);
			// Loads of about:blank and the pending reload both wipe history, so back cannot return
			// into those entries.
			if ("about:blank".equalsIgnoreCase(url))
				webView.clearHistory();
			else if (historyClearPending) {
				webView.clearHistory();
				historyClearPending = false;
			}
			super.onPageFinished(view, url);
		}
	}
}
