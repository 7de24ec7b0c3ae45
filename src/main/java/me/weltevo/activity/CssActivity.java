/*
 * Lets the user choose a CSS selector on a rendered copy of a tracked page, either by typing it or
 * by picking elements in a WebView that runs injected selector scripts. The page comes from one of
 * three sources: a WebView reused from RecordActivity, the wizard's HTML held in the shared
 * AppState, or the page cache of CheckerService, which CheckerConnection reads when the intent
 * carries a job id. Scripts report back through a JS bridge or through prompt dialogs, and
 * dispatchWebMessage turns those messages into selector updates. Confirming either returns the
 * selector at once or goes through FiltersActivity, after which UpdateConnection saves the job in
 * UPDATE_JOB mode.
 */
package me.weltevo.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import me.weltevo.R;
import me.weltevo.android.AndroidUtils;
import me.weltevo.jobs.AppState;
import me.weltevo.jobs.Job;
import me.weltevo.service.CheckerService;

import app.util.Logger2;
import app.util.StringUtils;
import app.util.TextUtils2;
import app.net.EscapedSplitter;
import app.net.UrlPicker;
import app.match.SelectorFilter;
import app.store.PageCache;
import app.html.HtmlDocument;
import app.support.AppSettings;
import app.features.CertificateOptions;
import app.ui.BaseActivity;
import recorder.ResourceReader;
import recorder.WebRecorder;
import recorder.WebViewHelper;

public class CssActivity extends BaseActivity {

	/**
	 * SELECT_NUMBER returns the selector to the caller; the other modes go on to the filters
	 * (FiltersActivity).
	 */
	public enum JobMode {
		NEW_JOB, UPDATE_JOB, SELECT_NUMBER
	}

	/**
	 * Read from saved state first and otherwise from the intent's "mode" extra; a null value
	 * reaches the illegal-state branch of confirmSelection.
	 */
	public JobMode mode;

	/**
	 * Current selector. It is rewritten by validateSelector, by element picks in
	 * dispatchWebMessage and by the job's stored selector, and it is saved across recreation under
	 * "css".
	 */
	public String initialSelector;
	public String pageUrl;

	/**
	 * Parsed form of the last picked or validated selector; select-similar messages advance it
	 * step by step.
	 */
	public SelectorFilter cssPathHelper;
	/**
	 * Set when the activity is recreated from saved state, so initWebView does not evaluate the
	 * selector scripts into a reused WebView again.
	 */
	public boolean reloaded;

	public EditText selectorTextField;
	public Button pickElementButton;

	public Job job;

	public CheckerService checkerService;
	public ServiceConnection serviceConnection;
	/**
	 * True only when initWebView reused RecordActivity's WebView, which already shows the page, so
	 * loadInitialPage loads nothing.
	 */
	public boolean pageLoaded;
	public ViewGroup webViewContainer;

	public AppState appState;

	/**
	 * Chooses the layout: with it the text field and pick button exist, and without it both stay
	 * null.
	 */
	public boolean hasRecording;

	/**
	 * Bound when the intent names a job. It reads the job's cached HTML by id, injects the
	 * selector scripts and loads the result into the WebView; in UPDATE_JOB mode it also fills
	 * AppState from the job, so the filter step starts from the job's current settings.
	 */
	public class CheckerConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			checkerService = ((CheckerService.LocalBinder) binder).getService();
			PageCache pageCache = checkerService.getPageCache();
			final int jobId = getIntent().getExtras().getInt("job");
			String srcHTML = pageCache.get(String.valueOf(jobId));
			job = checkerService.findJobById(jobId);
			CssActivity.this.pageUrl = job.getAddress();
			setSubtitle(job.getName());
			CssActivity.this.setToolbarIconRes(jobId);

			// show the cached version of the page with the selector scripts
			String html = (srcHTML != null) ? srcHTML : "<html><body>No version cached!</body></html>";
			HtmlDocument pageTree = new HtmlDocument(html);
			injectScripts(pageTree);
			HtmlDocument resultTree = pageTree;

			final String baseUrl = TextUtils2.getBaseUrl(job.getAddress());
			if (mode == JobMode.UPDATE_JOB) {
				appState.copyFrom(job);
				// The snapshot is parsed again from the raw HTML because pageTree now carries
				// injected scripts; confirmSelection renders this snapshot to preview what the
				// selector picks.
				appState.setSnapshot(new HtmlDocument(html).getRoot());
				appState.setJobName(job.getAddress());
				appState.setHideUnchanged(job.getSearchHTML());
				// A selector from the intent or from saved state takes precedence over the job's
				// stored one.
				if (initialSelector == null) {
					initialSelector = job.getCss();
				}
				if (initialSelector != null && selectorTextField != null) {
					selectorTextField.setText(initialSelector);
				}
			}
			final String rendered = resultTree.render(true).text;
			if (job.getUserAgent() != null) {
				webView.getSettings().setUserAgentString(job.getUserAgent());
			}
			WebViewHelper.setViewportMode(webView.getSettings(), webView, job.getDesktopMode());
			// WebView calls belong on the UI thread, and runOnUiThread runs the load there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CssActivity.this.setLoading(true);
					webView.loadDataWithBaseURL(baseUrl, rendered, "text/html", "UTF-8", null);
				}
			});
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
		}
	}

	/**
	 * Bound after FiltersActivity returns OK in UPDATE_JOB mode. It writes the settings gathered
	 * in AppState back to the job, saves it, clears the shared AppState and finishes with the
	 * result that onActivityResult already set.
	 */
	public class UpdateConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			checkerService = ((CheckerService.LocalBinder) binder).getService();
			int jobId = getIntent().getExtras().getInt("job");
			job = checkerService.findJobById(jobId);
			appState.applyTo(job);
			checkerService.saveJobs(Collections.singleton(job));
			AppState.clearInstance();
			// This connection is normally the one stored in serviceConnection, which the next
			// block unbinds, so unbinding it here only when it is not stored avoids unbinding it
			// twice.
			if (serviceConnection != this) {
				unbindService(this);
			}
			if (serviceConnection != null) {
				unbindService(serviceConnection);
				serviceConnection = null;
			}
			Toast.makeText(CssActivity.this, R.string.tracker_settings_saved, Toast.LENGTH_SHORT).show();
			finish();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
		}
	}

	/**
	 * Receives bridge messages from page scripts and hands them to the UI thread, since
	 * dispatchWebMessage touches views and the WebView.
	 */
	public class WebMessageListener implements recorder.JsBridge.JsMessageListener {
		@Override
		@JavascriptInterface
		public void message(final String data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dispatchWebMessage(data);
				}
			});
		}
	}

	/**
	 * Request code for FiltersActivity; onActivityResult reacts to the result code alone.
	 */
	final private int REQUEST_CHOOSE = 1;

	/**
	 * Appends a CRLF after each resource so that concatenated scripts stay on separate lines.
	 */
	public final void appendRawResource(StringBuilder sb, int id) {
		AndroidUtils.appendRawResource(sb, this, id);
		sb.append("\r\n");
	}

	@SuppressLint("NewApi")
	public final void setupWebView() {
		if (webViewContainer.getChildCount() == 0) {
			webViewContainer.addView(webView); // re-add after onPause removed it
		}
		RecordActivity.sContextWrapper.setBaseContext(this);
		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				setLoading(false);
				// After each load, a known selector is highlighted in the page, echoed into the
				// text field and parsed into cssPathHelper, so select-similar can start from it.
				if (initialSelector != null && initialSelector.length() > 0) {
					evaluateScript("testCssSelector('" + TextUtils2.normalizeText(initialSelector) + "');");
					if (selectorTextField != null) {
						selectorTextField.setText(initialSelector);
					}
					validateSelector(initialSelector);
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// links inside the loaded page are not followed
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				try {
					dispatchWebMessage(message);
				} catch (Throwable e) {
					showError(e);
				} finally {
					result.confirm();
				}
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				updateProgress(progress);
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			}
		});
		RecordActivity.sJsBridge.setMessageListener(new WebMessageListener());
		// With notifications enabled the viewport is forced to desktop mode; for job pages
		// CheckerConnection later sets it again from the job's own flag.
		if (CssActivity.this.appState.isNotifyEnabled()) {
			WebViewHelper.setViewportMode(webView.getSettings(), webView, true);
		}
	}

	/**
	 * NEW_JOB and UPDATE_JOB store the selector and the text it selects in appState and continue to
	 * FiltersActivity, and
	 * onActivityResult handles the outcome. SELECT_NUMBER returns the selector to the caller at
	 * once.
	 */
	public final void confirmSelection() {
		String selector;
		if (selectorTextField != null) {
			selector = selectorTextField.getText().toString();
			// An invalid typed selector shows an error on the field and stops the confirmation
			// here.
			if (!validateSelector(selector)) {
				return;
			}
		} else {
			// Without the text field, the last picked or validated selector is used, which may be
			// null.
			selector = initialSelector;
		}
		if (mode == JobMode.NEW_JOB || mode == JobMode.UPDATE_JOB) {
			appState.setUrl(selector);
			HtmlDocument selection = new HtmlDocument(appState.getSnapshot());
			// An empty selector is passed as null rather than as an empty string.
			selection.setSelectionChain(StringUtils.isEmpty(selector) ? null : selector);
			appState.setVersionInfo(selection.render(appState.isHideUnchanged()));
			Intent intent = new Intent(this, FiltersActivity.class);
			// Forwards the job id, or -1 when the flow came from the wizard without a job.
			intent.putExtra("job", getIntent().getIntExtra("job", -1));
			startActivityForResult(intent, REQUEST_CHOOSE);
		} else if (mode == JobMode.SELECT_NUMBER) {
			Intent result = new Intent();
			result.putExtra("css", selector);
			setResult(RESULT_OK, result);
			finish();
		} else {
			throw new RuntimeException("illegal state");
		}
	}

	@TargetApi(19)
	public final void evaluateScript(String source) {
		webView.evaluateJavascript(source, null);
	}

	/**
	 * Reads the selector script and replaces the first occurrence of each i18n placeholder with a
	 * translated string. With debugMode true, the jq3, cssesc and path resources are put in front
	 * of it; injectScripts embeds this full bundle into HTML pages, while initWebView evaluates
	 * only the bare script into a reused WebView.
	 */
	public final String loadSelectorScripts(boolean debugMode) {
		String script = ResourceReader.readRaw(this, R.raw.auswahl)
				.replaceFirst("i18n_Generalize_Selection", getString(R.string.css_js_generalize))
				.replaceFirst("i18n_Finish_Selection", getString(R.string.css_js_choose_page))
				.replaceFirst("i18n_Similar_Selection", getString(R.string.css_js_select_similar));
		if (debugMode) {
			StringBuilder sb = new StringBuilder(0x1B800);

			appendRawResource(sb, R.raw.jq3);
			sb.append(ResourceReader.readRaw(this, R.raw.cssesc, R.raw.path)).append("\r\n");
			sb.append(script);
			return sb.toString();
		}
		return script;
	}

	public final void initWebView() {
		WebView reusedWebView = null;
		// Only the flow without a job id hands RecordActivity's WebView over for reuse; job pages
		// call createWebView with nothing to reuse.
		if (getIntent().getIntExtra("job", -1) == -1) {
			reusedWebView = RecordActivity.sWebView;
		}
		webView = RecordActivity.createWebView(reusedWebView, this, webViewContainer, isNightMode());
		if (reusedWebView != null) {
			pageLoaded = true;
			// Skipped after recreation, because the first creation already evaluated the scripts
			// into this same WebView.
			if (!reloaded) {
				if (mode == JobMode.SELECT_NUMBER) {
					// In SELECT_NUMBER mode a previous selection is cleared in the page before the
					// script is evaluated.
					evaluateScript("wcc_clearSelection();");
				}
				evaluateScript(loadSelectorScripts(false));
			}
		}
	}

	public final void injectScripts(HtmlDocument pageTree) {
		pageTree.addScript(loadSelectorScripts(true));
	}

	

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("CssActivity: onActivityResult: " + resultCode);
		// Only an OK result completes the flow; any other result leaves the user on this page to
		// change the selector.
		if (resultCode == RESULT_OK) {
			setResult(resultCode);
			String selector = selectorTextField != null ? selectorTextField.getText().toString() : initialSelector;
			Intent result = new Intent();
			result.putExtra("css", selector);
			setResult(RESULT_OK, result);
			if (mode == JobMode.UPDATE_JOB) {
				// The stored connection is replaced by UpdateConnection before the old one is
				// unbound, so the old one is unbound once and onDestroy and UpdateConnection only
				// see the new one.
				ServiceConnection previousConnection = serviceConnection;
				serviceConnection = new UpdateConnection();
				CheckerService.startAndBind(this, serviceConnection);
				if (previousConnection != null) {
					unbindService(previousConnection);
				}
			} else {
				finish();
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMenuHelpEnabled(true);
		setAnimateTransitions(true);
		AppSettings pref = AppSettings.getInstance(CssActivity.this);
		// The advanced layout, with its text field and pick button, is used only when advanced
		// mode or the CSS_PATH feature is on.
		hasRecording = pref.isAdvancedEnabled() || pref.hasFeature(CertificateOptions.Feature.CSS_PATH);
		setIntroduction(hasRecording ? R.string.css_introduction_advanced : R.string.css_introduction_simple, "css", true);
		setNeutralButton(R.string.help_more, (dialog, w) -> showSelectHelp(dialog, w));
		if (hasRecording) {
			setContentView(R.layout.activity_css);
			selectorTextField = (EditText) findViewById(R.id.css_selectorTextField);
			pickElementButton = (Button) findViewById(R.id.css_pickButton);
		} else {
			setContentView(R.layout.activity_select);
		}
		setTitle(R.string.css_title);
		setSubtitle(getString(R.string.css_subtitle));
		// AppState is taken from the singleton first, then from the files that onSaveInstanceState
		// wrote, and it is created last.
		if (appState == null) {
			appState = AppState.getInstance();
		}
		if (savedInstanceState != null) {
			mode = (JobMode) savedInstanceState.getSerializable("mode");
			initialSelector = savedInstanceState.getString("css");
			reloaded = true;
			if (appState == null) {
				AppState.setInstance(appState = AppState.loadFrom(getFilesDir()));
			}
		}
		if (appState == null) {
			appState = AppState.getOrCreateInstance();
		}
		// Saved values take precedence over the intent's extras.
		if (mode == null) {
			mode = (JobMode) getIntent().getSerializableExtra("mode");
		}
		if (initialSelector == null) {
			initialSelector = getIntent().getStringExtra("css");
		}
		if (initialSelector != null && selectorTextField != null) {
			selectorTextField.setText(initialSelector);
		}
		progressBar = (ProgressBar) findViewById(R.id.css_progress);
		webViewContainer = (ViewGroup) findViewById(R.id.css_webview_placeholder);
		// Order matters: the WebView must exist before it is configured and given its button and
		// clients, and the page load comes last so that the installed client receives
		// onPageFinished.
		initWebView();
		WebRecorder.configureWebView(webView);
		setupPickButton();
		setupWebView();
		loadInitialPage();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.css, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Unbinds whichever connection is still stored; UpdateConnection nulls the field after
		// unbinding, so this step is then skipped.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.css_menu_done) {
			confirmSelection();
			return true;
		} else if (id == R.id.menu_help) {
			showIntroDialog(true);
			return true;
		} else if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// The WebView may be shared with RecordActivity, so it is detached from this layout here
		// and re-attached by setupWebView in onResume.
		webViewContainer.removeView(webView);
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.css_menu_done);
		if (item != null) {
			Drawable icon = item.getIcon();
			if (icon != null) {
				// Resets the done icon to fully opaque each time the menu is prepared.
				icon.setAlpha(255);
			}
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		setupWebView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("css", initialSelector);
		outState.putSerializable("mode", mode);
		// AppState is written to files so that onCreate can restore it after the process dies and
		// the singleton is lost.
		appState.saveTo(getFilesDir());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns true for a null or empty selector, which clears initialSelector, and for one that
	 * parses. A comma list keeps its whole text as initialSelector but builds cssPathHelper from
	 * its last part only; a single selector is parsed, stripped of ignored tags and written back
	 * in normalised form. On a parse failure the message goes to the text field, or to a toast
	 * when there is no field, and the method returns false.
	 */
	public final boolean validateSelector(String selector) {
		if (selector != null && !StringUtils.isEmpty(selector)) {
			try {

				List<String> list = EscapedSplitter.split(selector, ',', '\\', false);
				if (list.size() > 1) {
					cssPathHelper = new SelectorFilter(list.get(list.size() - 1));
				} else {
					cssPathHelper = new SelectorFilter(selector);
					cssPathHelper.removeIgnoredTags();
					selector = cssPathHelper.toCssString();
				}
				initialSelector = selector;
				return true;
			} catch (Throwable e) {
				if (selectorTextField != null) {
					selectorTextField.setError(e.getLocalizedMessage() + "\nYour CSS selector appears invalid.");
					return false;
				} else {
					reportError(e, "Your CSS selector appears invalid.");
					return false;
				}
			}
		} else {
			initialSelector = null;
		}
		return true;
	}

	/**
	 * Handles the selector script's messages. A finish request confirms the selection, a picked
	 * element path replaces the selector, a select-similar request advances cssPathHelper one step
	 * and asks the page to highlight that selector, and a success report adopts the advanced
	 * selector.
	 */
	public final void dispatchWebMessage(String data) {
		if ("choose-element-and-finish".equals(data)) {
			confirmSelection();
		} else if (data.startsWith("css-element-path: ")) {
			// 18 is the length of the "css-element-path: " prefix.
			initialSelector = data.substring(18);
			cssPathHelper = new SelectorFilter(initialSelector);
			cssPathHelper.removeIgnoredTags();
			initialSelector = cssPathHelper.toCssString();
			if (selectorTextField != null) {
				selectorTextField.setText(initialSelector);
			}
		} else if (data.startsWith("select-similar-elements")) {
			// When advance() returns false, nothing is sent to the page.
			if (cssPathHelper != null && cssPathHelper.advance()) {
				String selector = cssPathHelper.toCssString();
				// normalizeText is applied before the selector is placed inside single quotes in
				// the script.
				evaluateScript("targetSelection_pickSimilar('" + TextUtils2.normalizeText(selector) + "');");
			}
		} else if ("similar-elements-success".equals(data)) {
			initialSelector = cssPathHelper.toCssString();
			if (selectorTextField != null) {
				selectorTextField.setText(initialSelector);
			}
		} else if ("selector-script-ready".equals(data)) {
			// nothing to do once the selector script is ready
		}
	}

	/**
	 * Validates the typed selector and highlights it in the page. If validation rewrote it, the
	 * field shows the rewritten form, while the page is still tested with the typed text. An empty
	 * field sets initialSelector to null, so the field is set from the "" fallback.
	 */
	public final void setupPickButton() {
		if (pickElementButton == null) {
			return;
		}
		pickElementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				String selector = selectorTextField.getText().toString();
				if (!validateSelector(selector)) {
					return;
				}
				if (!selector.equals(initialSelector)) {
					selectorTextField.setText(UrlPicker.firstNonNull(new String[]{initialSelector, ""}));
				}
				evaluateScript("testCssSelector('" + TextUtils2.normalizeText(selector) + "');");
			}
		});
	}

	public final void showError(Throwable e) {
		reportError(e, "");
	}

	/**
	 * Shows the localized error, plus the optional extra message, as a long toast, and logs the
	 * failure wrapped with the page URL.
	 */
	public final void reportError(Throwable e, String msg) {
		String message = MessageFormat.format(getString(R.string.error_msg_popup), e.getLocalizedMessage());
		if (msg != null && msg.length() > 0) {
			message += " - " + msg;
		}
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		RuntimeException runtimeException = new RuntimeException("communication error on " + pageUrl, e);
		Logger2.logError(29105063L, "selection error: " + msg, runtimeException);
	}

	/**
	 * A reused WebView already shows the page, so only the AppState snapshot is rebuilt from the
	 * wizard's HTML. Otherwise the wizard's HTML is loaded directly, or, when a job id is present,
	 * CheckerConnection loads the page once the service is bound.
	 */
	public final void loadInitialPage() {
		if (pageLoaded) {
			HtmlDocument tree = new HtmlDocument(appState.getTitle());
			appState.setSnapshot(tree.getRoot());
		} else {
			if (getIntent().getIntExtra("job", -1) == -1) {
				loadPageFromWizard();
			} else {
				serviceConnection = new CheckerConnection();
				CheckerService.startAndBind(this, serviceConnection);
			}
		}
	}

	/**
	 * Loads the page, in which user looks for the CSS selector.
	 */
	public final void loadPageFromWizard() {
		pageUrl = appState.getJobName();
		String selectorHTML = appState.getTitle();
		// Without page HTML in AppState there is nothing to show, and the exception records the
		// mode and the recreation flag.
		if (selectorHTML == null) {
			throw new NullPointerException("retrievePageFromWizard in " + mode + ", reloaded: " + reloaded);
		} else {
			loadPage(new HtmlDocument(selectorHTML));
		}
	}

	public final void loadPage(HtmlDocument pageTree) {
		// The snapshot is parsed separately from AppState's title HTML, so it carries none of the
		// scripts that are injected into pageTree below.
		HtmlDocument relChooserTree = new HtmlDocument(appState.getTitle());
		appState.setSnapshot(relChooserTree.getRoot());
		injectScripts(pageTree);
		String html = pageTree.render(true).text;
		// A base href in the page takes precedence; otherwise relative URLs resolve against the
		// directory of pageUrl, which is also passed as the history URL.
		String baseUrl = pageTree.baseHref(null);
		if (baseUrl == null) {
			baseUrl = TextUtils2.getUrlDirectory(pageUrl);
		}
		webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", pageUrl);
	}

	private void showSelectHelp(final DialogInterface dialog, final int which) {
		HelpActivity.startHelp(CssActivity.this, "select");
	}
}
