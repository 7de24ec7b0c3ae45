/*
 * Shows bundled HTML help pages from the app's assets in a WebView, choosing the Russian or
 * English set by the app language, and passes page events back to native code. The page reads
 * theme, user id and flag values through the "bootstrap" bridge, reports its identity through a
 * "help loaded" alert, asks for text through prompt(), and has mail, website, expansion and http
 * links handled natively. A saved scroll offset is restored by a BitmaskTrigger whose four bits
 * are cleared by resume, page finish, the "help loaded" alert and the first visible render. The
 * static helpTarget carries the section to open from startHelp into the new activity, where it is
 * used at most once.
 */
package me.weltevo.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.support.AnalyticsLogger;
import app.support.AppLinks;
import app.support.UsageTracker;

import app.sync.BitmaskTrigger;

import app.ui.ToolbarActivity;

import app.util.Logger2;
import app.util.StringUtils;

import app.util2.BrowserLauncher;

import me.weltevo.android.InputDialog;

public class HelpActivity extends ToolbarActivity {

	/**
	 * Section to open after the page loads. It is static so startHelp can hand it to the instance
	 * it starts, and it is cleared once passed to the page.
	 */
	public static String helpTarget;

	/**
	 * Feedback dialog that is currently shown on top of the Activity.
	 */
	public AlertDialog feedbackDialog;

	/** Page identifier. Published by the help page as a JS alert(). */
	public static String helpPageId;

	/**
	 * Scroll position to restore.
	 * -1 if no position was saved, -2 once the saved position has been applied.
	 */
	public float savedScrollY = -1;

	public WebView webView;

	/**
	 * Owns the scroll restore runnable. Bit 0 is cleared in onResume, bit 1 in onPageFinished, bit
	 * 2 on the "help loaded" alert, and bit 3 on the first visible render.
	 */
	public BitmaskTrigger scrollTask;

	/**
	 * Wall-clock time of the last onResume. It stays 0 until the first resume, and onPause uses it
	 * to measure reading time.
	 */
	public long resumedAt;

	/**
	 * Sets the static target before starting the activity, so onCreate finds it even though no
	 * "target" extra is added here. Then logs the help request.
	 */
	public static void startHelp(Context context, String target) {
		Intent intent = new Intent(context, HelpActivity.class);
		helpTarget = target;
		context.startActivity(intent);
		AnalyticsLogger.logAction("help", target);
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and only leaves the activity when no earlier page
		// is left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint("AddJavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(me.weltevo.R.layout.activity_cache_view);

		setTitle(me.weltevo.R.string.action_help);

		webView = (WebView)findViewById(me.weltevo.R.id.cache_webview);
		configureWebView();

		String language = preferences.getLanguage2();

		String languageCode = "en";

		// Any language value containing "ru" selects the Russian set, giving help/ru/index.html.
		// Every other value falls back to English.
		if (StringUtils.containsSafe(language, "ru")) {
			languageCode = "ru";
		}

		if (getIntent() != null) {
			// Start from the target given in the intent.
			String target = getIntent().getStringExtra("target");
			// An explicit "target" extra overrides whatever startHelp stored in the static field.
			if (target != null) {
				helpTarget = target;
			}
		}

		String url = "file:///android_asset/help/" + languageCode + "/index.html";

		// The bridge is filled before addJavascriptInterface and loadUrl, so the page sees final
		// values on its first load.
		HelpBridge bridge = new HelpBridge();
		bridge.setXpEnabled(preferences.isProUnlocked());
		bridge.setXpImpossible(preferences.isExperimentalFeature());
		bridge.setUserUuid(UsageTracker.getInstance(this).getGuid());
		bridge.setCssClass(getThemeName());
		this.scrollTask = new BitmaskTrigger(4, new Runnable() {
			@Override public void run() {
				// Example: a saved offset of 840.0 becomes scrollY 840, then savedScrollY is set
				// to -2 so any later run does nothing. The scroll itself is posted to the UI
				// thread.
				if (savedScrollY >= 0) {
					final int scrollY = (int)savedScrollY;
					savedScrollY = -2;
					runOnUiThread(new Runnable() {
						@Override public void run() {
							webView.setScrollY(scrollY);
						}
					});
				}
			}
		});


		webView.addJavascriptInterface(bridge, "bootstrap");

		// Read before loadUrl so the "help loaded" handler already knows whether a position is
		// being restored, and skips the target jump in that case.
		if (savedInstanceState != null) {
			savedScrollY = savedInstanceState.getFloat("wv-scroll", -1);
		}

		webView.loadUrl(url);

		if (Build.VERSION.SDK_INT < 23) {
			// onPageCommitVisible is not called before API 23.
			restoreScrollWhenReady();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {

		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (resumedAt > 0) {
			// Integer division truncates, so 29.9 s counts as 29 and is not logged. A 45 s visit
			// logs 45.
			int seconds = (int)((System.currentTimeMillis() - resumedAt) / 1000);
			if (seconds >= 30) {
				AnalyticsLogger.logIntValue("help-read", seconds);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.resumedAt = System.currentTimeMillis();
		this.scrollTask.clearBit(0);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a float under "wv-scroll". onCreate reads it back with -1 as the default.
		outState.putFloat("wv-scroll", webView.getScrollY());
	}

	@Override
	public void onStop() {
		try {
			// Closes the prompt dialog so it is not left attached to a stopped activity. A failure
			// is only logged, and super.onStop still runs.
			if (feedbackDialog != null && feedbackDialog.isShowing()) {
				feedbackDialog.dismiss();
				feedbackDialog = null;
			}
		} catch (Exception e) {
			Logger2.logError(7892452782L, "feedback-dlg", e);
		}
		super.onStop();
	}

	/**
	 * JavaScript interface that is exposed to the help page as "bootstrap".
	 */
	public static class HelpBridge {
		/**
		 * Set once from onCreate before the page loads and read by the page through the annotated
		 * getters.
		 */
		public String cssClass;
		public String userUuid;
		public boolean xpEnabled;
		public boolean xpImpossible;

		@JavascriptInterface
		public String getCssClass() {
			return cssClass;
		}

		@JavascriptInterface
		public String getUserUUID() {
			return userUuid;
		}

		@JavascriptInterface
		public boolean isXp() {
			return xpEnabled;
		}

		@JavascriptInterface
		public boolean isXpImpossible() {
			return xpImpossible;
		}

		public void setCssClass(String cssClass) {
			this.cssClass = cssClass;
		}

		public void setUserUuid(String userUUID) {
			this.userUuid = userUUID;
		}

		public void setXpEnabled(boolean isXp) {
			this.xpEnabled = isXp;
		}

		public void setXpImpossible(boolean impossible) {
			this.xpImpossible = impossible;
		}
	}

	/**
	 * Waits until the WebView shows content and then marks the page as rendered
	 * for the scroll restore. Tries a limited number of times.
	 */
	public final void restoreScrollWhenReady() {
		// A main-looper handler keeps getContentHeight and every retry on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());

		handler.postDelayed(new Runnable() {
			private int attempts = 10;
			@Override public void run() {
				// attempts is decremented before the check: runs with 9 down to 0 left go ahead
				// and the eleventh returns. That gives at most ten checks, the first after 300 ms
				// and then every 200 ms, about 2.1 s in all. A finishing activity stops retrying.
				if (isFinishing() || --attempts < 0) {
					return;
				}

				if (webView.getContentHeight() == 0) {
					// View was not rendered yet, try again later.
					handler.postDelayed(this, 200);
					return;
				}

				// Clears the same bit that onPageCommitVisible clears on API 23 and newer.
				scrollTask.clearBit(3);
			}
		}, 300);
	}

	/**
	 * Set up the Webview. Called from onCreate.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public final void configureWebView() {
		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Zoom stays available through gestures while the built-in zoom buttons are hidden.
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		this.webView.setWebViewClient(new WebViewClient() {
			@Override public void onPageCommitVisible(WebView view, String url) {
				super.onPageCommitVisible(view, url);
				// Only called on API 23 and newer.
				scrollTask.clearBit(3);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Bit 1 marks that loading has finished.
				scrollTask.clearBit(1);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links starting with "email" send a feedback mail carrying the page id from the
				// last "help loaded" alert. Returning true keeps the WebView from loading the
				// link.
				if (url.startsWith("email")) {
					String email = AppLinks.getSupportEmail();
					AppLinks.sendFeedbackEmail(HelpActivity.this, email, helpPageId, "Help");
					return true;
				}

				if (url.startsWith("website")) {
					// A "website" link is replaced by the configured website URL, which then goes
					// through the checks below instead of being loaded as is.
					url = AppLinks.getWebsiteUrl();
				}

				if (url.startsWith("expansion")) {
					AppLinks.launchXp(HelpActivity.this, "help", false);
					return true;
				} else if (url.startsWith("http")) {
					BrowserLauncher.openUrlChooser(HelpActivity.this, url, url);
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});

		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Every console message, not only errors, is logged as an error with its source
				// and line. Returning true suppresses WebView's default console output.
				String message = consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber();
				Logger2.logError(2349832489L, "help-error", new RuntimeException(message));
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				try {
					// A message that StringUtils.isDigits accepts is swallowed without a toast.
					if (StringUtils.isDigits(message)) {
						return true;
					}

					if (message.startsWith("help loaded")) {
						// Example: "help loaded import" gives helpPageId "import".
						helpPageId = message.substring("help loaded".length()).trim();
						scrollTask.clearBit(2);
						// The page jumps to the target only while savedScrollY is still -1,
						// meaning nothing is being restored. helpTarget is then cleared so later
						// loads do not jump again.
						if (savedScrollY == -1 && helpTarget != null) {
							// start from the intent parameter target only once
							String escapedTarget = helpTarget.replace("\\", "\\\\").replace("'", "\\'");
							view.loadUrl("javascript:ely('" + escapedTarget + "');");
							helpTarget = null;
						}
						return true;
					}

					Toast.makeText(HelpActivity.this, message, Toast.LENGTH_LONG).show();
					return true;
				} finally {
					// The finally confirms every alert, including the early returns, so the page's
					// blocked alert() call always returns.
					result.confirm();
				}
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String text, final JsPromptResult result) {
				// prompt() blocks the page until result is confirmed or cancelled: input confirms
				// with the typed text, and dismissing cancels. The shown dialog is kept in
				// feedbackDialog so onStop can close it.
				InputDialog dialog = new InputDialog(HelpActivity.this, me.weltevo.R.string.positive_button, message);
				dialog.setTitle("Feedback");
				dialog.setLineRange(null, null);
				dialog.setListener(new InputDialog.InputListener() {
					@Override
					public void onDismissed(DialogInterface dialog) {
						result.cancel();
						feedbackDialog = null;
					}

					@Override
					public void onInput(DialogInterface dialog, String input) {
						result.confirm(input);
					}
				});

				feedbackDialog = dialog.show();
				return true;
			}
		};

		this.webView.setWebChromeClient(chromeClient);
		// A transparent background lets the activity theme show behind the page.
		this.webView.setBackgroundColor(Color.TRANSPARENT);
	}
}
