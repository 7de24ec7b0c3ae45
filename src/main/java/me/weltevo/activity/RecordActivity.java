/*
 * Runs a browser screen where the user's page visits, clicks, certificate trusts and HTTP logins
 * are recorded as macro actions, and the recording is then handed to the CSS editor screen. The
 * WebView, its context wrapper and its JavaScript bridge are held in static fields, so one page
 * survives activity recreation. The view is removed from its container in onPause and re-added in
 * onResume, where the wrapper is switched to the current activity. WebRecorder callbacks reach
 * WebEventHandler, which feeds MacroRecorder and updates the address bar, progress bar and
 * dialogs. Choosing a selection sets loadingChanges and requests the page source; when the source
 * arrives, openCssEditor fills AppState and a RESULT_OK from the editor finishes this screen.
 */
package me.weltevo.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import app.store.FilePageCache;
import net.Region;
import app.features.CertificateOptions;
import app.support.AnalyticsLogger;
import app.support.AppLinks;
import app.support.AppSettings;
import app.support.SettingsSync;
import app.support.UsageTracker;
import app.ui.ToolbarActivity;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.TextUtils2;

import me.weltevo.R;
import me.weltevo.android.AddressText;
import me.weltevo.android.AndroidUtils;
import me.weltevo.android.LoginDialog;
import me.weltevo.android.SuggestionAdapter;
import me.weltevo.jobs.AppState;
import me.weltevo.macros.MacroAction;
import me.weltevo.macros.MacroRecorder;

import recorder.JsBridge;
import recorder.ResourceReader;
import recorder.WebRecorder;
import recorder.WebViewHelper;

public class RecordActivity extends ToolbarActivity {

	/**
	 * Shared by all instances of this screen. It is created through ensureWebView and cleared to
	 * null by destroyWebView or startForResult.
	 */
	static WebView sWebView;
	/**
	 * The WebView is built on this wrapper, so onResume can point it at the current activity
	 * instead of the one that created it.
	 */
	static MutableContextWrapper sContextWrapper;
	/**
	 * Created together with a new WebView and also passed to WebRecorder, so both use the same
	 * bridge instance.
	 */
	static JsBridge sJsBridge;
	
	private AddressText addressText;
	private View goButton;
	private ProgressBar progressBar;
	private ProgressDialog loadingDialog;
	private ViewGroup webViewContainer;
	/**
	 * SSL handler waiting on the certificate dialog. It is set to null once proceeded or
	 * cancelled, and onStop cancels any that is still pending.
	 */
	private SslErrorHandler sslHandler;
	private Menu menu;
	private MenuItem chooseItem;
	/**
	 * Job being built. saveWebState and openCssEditor write into it, and onSaveInstanceState
	 * persists it to the files directory.
	 */
	private AppState recordingState;
	private Toast toast;
	public MacroRecorder macroRecorder;
	private WebRecorder navigator;
	/**
	 * Index into R.array.user_agents. Index 0 means the WebView's default agent.
	 */
	private int userAgentIndex;

	/**
	 * True from the first progress report below 100 until progress reaches exactly 100.
	 */
	private boolean loadingPage;
	/**
	 * True from showLoadingDialog until the page source arrives or the dialog is cancelled.
	 */
	private boolean loadingChanges;
	/**
	 * Mirrors whether the choose menu item is enabled. It is kept across recreation through the
	 * saved state.
	 */
	private boolean forwardAvailable;
	/**
	 * Last text shown as a toast, so an unchanged action description is not shown again.
	 */
	private String lastMacroText;

	/**
	 * Receives WebRecorder events and forwards them to the activity it holds, since it is static
	 * and has no implicit outer reference.
	 */
	private static class WebEventHandler implements WebRecorder.RecorderListener {

		private final RecordActivity activity;

		public WebEventHandler(RecordActivity activity) {
			this.activity = activity;
		}

		private static class LoadProgressRunnable implements Runnable {
			private final int progress;
			private final WebEventHandler activity;

			public LoadProgressRunnable(WebEventHandler activity, int progress) {
				this.activity = activity;
				this.progress = progress;
			}

			@Override
			public void run() {
				// The address field is made unfocusable while loading so it cannot hold focus. It
				// becomes focusable again only when loading finishes.
				activity.activity.addressText.clearFocus();
				activity.activity.addressText.setFocusable(false);
				activity.activity.progressBar.setProgress(progress);
				// Only exactly 100 counts as done. For example, 99 keeps loadingPage true and the
				// bar fully opaque.
				boolean finished = progress == 100;
				activity.activity.loadingPage = !finished;
				activity.setProgressVisibility(finished);
				if (finished) {
					activity.activity.addressText.setFocusable(true);
					activity.activity.addressText.setFocusableInTouchMode(true);
				}
			}
		}

		@Override
		public void onProgress(int progress) {
			// Progress may be reported off the UI thread, so the view work is posted to it.
			activity.runOnUiThread(new LoadProgressRunnable(this, progress));
		}

		@TargetApi(12)
		private void setProgressVisibility(boolean finished) {
			View animating = activity.progressBar;
			if (!finished) {
				animating.setVisibility(View.VISIBLE);
				animating.setAlpha(1f);
			} else {
				// Only alpha fades to 0 over 1000 ms and visibility stays VISIBLE. The next
				// unfinished report restores alpha to 1.
				animating.animate().alpha(0f).setDuration(1000);
			}
		}

		private static class SetAddressRunnable implements Runnable {
			private final WebEventHandler activity;
			private final String url;

			public SetAddressRunnable(WebEventHandler activity, String url) {
				this.activity = activity;
				this.url = url;
			}

			@Override
			public void run() {
				activity.activity.addressText.clearFocus();
				activity.activity.addressText.setText(url);
				activity.activity.addressText.refresh();
			}

		}
		@Override
		public void onUrlChanged(String url) {
			// The new page is recorded and the action toast refreshed before the address text is
			// updated on the UI thread.
			activity.macroRecorder.onNewPage(url);
			activity.updateMacroText();
			activity.runOnUiThread(new SetAddressRunnable(this, url));
		}

		@Override
		@TargetApi(8)
		public boolean onSslError(String url, SslErrorHandler handler, SslError error, String certFpr) {
			// Kept on the activity so the dialog buttons and onStop can resolve it later.
			activity.sslHandler = handler;
			MessageFormat msg;
			String dialogMsg = activity.getString(R.string.navigate_certificate_error_message);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.navigate_certificate_error_title);
			String errorMsg = WebViewHelper.getSslErrorMessage(error, activity.getResources());
			msg = new MessageFormat(dialogMsg);
			// The pattern gets the URL as argument 0 and the error text as argument 1.
			dialogMsg = msg.format(new Object[] { url, errorMsg });
			// A doubled final period loses one dot, so text ending "failed.." becomes "failed.".
			if (dialogMsg.endsWith("..")) {
				dialogMsg = dialogMsg.substring(0, dialogMsg.length() - 1);
			}
			builder.setMessage(dialogMsg);
			// Show the URL
			activity.addressText.showInsecure(url);

			// Proceeding past the certificate is offered only in advanced mode or with the
			// ACCEPT_SSL feature. Otherwise the dialog only informs.
			boolean acceptSsl = activity.preferences.isAdvancedEnabled()
					|| activity.preferences.hasFeature(CertificateOptions.Feature.ACCEPT_SSL);
			if (acceptSsl) {
				DialogInterface.OnClickListener listener = new SslDialogClickListener(this, url, certFpr);
				builder.setPositiveButton(R.string.action_ignore_proceed, listener);
				builder.setNegativeButton(R.string.negative_button_cancel, listener);
			} else {
				builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			AlertDialog alert = builder.create();
			alert.show();
			// Without acceptance the load is cancelled at once, while the dialog is still showing,
			// and a refresh of the failed URL is recorded.
			if (!acceptSsl) {
				handler.cancel();
				reportSslError(error);
			}
			return true;
		}

		private static class SslDialogClickListener implements DialogInterface.OnClickListener {
			private final String certFpr;
			private final String url;
			private final WebEventHandler activity;

			public SslDialogClickListener(WebEventHandler activity, String url, String certFpr) {
				this.activity = activity;
				this.url = url;
				this.certFpr = certFpr;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Proceeding records a TrustCert action with the certificate fingerprint as its
				// data. A null URL is recorded as "unknown".
				if (which == DialogInterface.BUTTON_POSITIVE) {
					String target = url == null ? "unknown" : url;
					MacroAction cert = new MacroAction(MacroAction.Type.TrustCert, target);
					cert.setData(certFpr);
					activity.activity.macroRecorder.addExtra(cert);
					// The handler may already be null, for example after onStop cancelled it.
					if (activity.activity.sslHandler != null) {
						activity.activity.sslHandler.proceed();
						activity.activity.sslHandler = null;
					}
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					if (activity.activity.sslHandler != null) {
						activity.activity.sslHandler.cancel();
						activity.activity.sslHandler = null;
					}
				}
				dialog.dismiss();
			}

		}
		
		@TargetApi(14)
		private void reportSslError(SslError error) {
			String url;
			try {
				url = error.getUrl();
			} catch (Throwable t) {
				url = activity.navigator.getLastUrl();
			}
			activity.macroRecorder.onRefresh(url);
		}

		@Override
		public void onIframeFollow(String fromUrl, final String targetUrl) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			String host = TextUtils2.getHost2(fromUrl);
			String iframeHost = TextUtils2.getHost2(targetUrl);
			AnalyticsLogger.logSourceTarget("iframe", host, iframeHost);
			MessageFormat msg = new MessageFormat(this.activity.getString(R.string.navigate_iframe_message));
			String dialogMsg = msg.format(new Object[] { iframeHost });
			builder.setMessage(dialogMsg);
			DialogInterface.OnClickListener listener = (dialog, which) -> onIframeAccept(targetUrl, dialog, which);
			builder.setPositiveButton(R.string.action_accept, listener);
			builder.setNegativeButton(R.string.negative_button_cancel, (dialog, which) -> onIframeCancel(dialog, which));
			AlertDialog alert = builder.create();
			alert.show();
		}

		private void onIframeCancel(DialogInterface dialog, int which) {
			activity.macroRecorder.removeTrailingClicks();
			dialog.cancel();
		}

		private void onIframeAccept(final String targetUrl, DialogInterface dialog, int which) {
			activity.navigator.navigate(targetUrl, false);
		}

		@Override
		public void onError(int errorCode, String err, String url) {
			activity.macroRecorder.onRefresh(url);
		}

		@Override
		public void onPageStart(String url) {
			// Choose stays enabled while the navigator still holds a page source from earlier.
			if (activity.navigator.getPageSource() == null) {
				activity.setChooseEnabled(false);
			}
		}

		@Override
		public void onReady(String url) {
			activity.setChooseEnabled(true);
			// If the user already asked to choose while the page was loading, the source is
			// requested as soon as the page is ready.
			if (activity.loadingChanges) {
				activity.navigator.requestHtmlSource();
			}
		}

		@Override
		public void onPageSource(String url, String source) {
			// The flag is consumed once, so source that arrives when no choice is pending is
			// ignored.
			if (activity.loadingChanges) {
				activity.loadingChanges = false;
				activity.openCssEditor(source);
			}
		}

		@Override
		public void onNavigateStart(String lastUrl, String url) {
			// Each navigation is recorded as a Redirect action whose origin is the previous URL.
			MacroAction macro = new MacroAction(MacroAction.Type.Redirect, url);
			macro.setOriginUrl(lastUrl);
			activity.macroRecorder.recordMacro(macro);
		}

		@Override
		public void onAction(MacroAction macro) {
			activity.macroRecorder.recordMacro(macro);
		}

		@Override
		public void onAuthRequest(String host, String realm, HttpAuthHandler handler) {
			LoginDialog loginDialog = new LoginDialog(activity);
			loginDialog.setTitle(R.string.httpauth_title);
			loginDialog.setMessage(MessageFormat.format(activity.getString(R.string.httpauth_message), host, realm));
			loginDialog.setCallback(new HttpAuthListener(this, handler, realm, host));
			// Not cancelable, so the user must either submit or cancel and the handler is always
			// resolved.
			loginDialog.setCancelable(false);
			loginDialog.show();
		}

		private static class HttpAuthListener implements LoginDialog.LoginDialogCallback {
			private final String host;
			private final String realm;
			private final HttpAuthHandler authHandler;
			private final WebEventHandler activity;

			public HttpAuthListener(WebEventHandler activity, HttpAuthHandler authHandler, String realm, String host) {
				this.activity = activity;
				this.authHandler = authHandler;
				this.realm = realm;
				this.host = host;
			}

			@Override
			public void onCancel(LoginDialog dialog) {
				authHandler.cancel();
			}

			@Override
			public void onSubmit(LoginDialog dialog, String username, String password) {
				// Credentials go to the handler and are also recorded as an HttpAuth action on the
				// same page. The data is one form-encoded pair, for example user "a b" and
				// password "x" give "a+b=x".
				authHandler.proceed(username, password);
				MacroAction action = new MacroAction(MacroAction.Type.HttpAuth, realm);
				action.setSamePage(true);
				action.setOriginUrl(host);
				action.setData(URLEncodedUtils.format(Collections.singletonList(new BasicNameValuePair(
						username, password)), "UTF-8"));
				activity.activity.macroRecorder.addExtra(action);
			}
		}
	}

	@SuppressLint("AddJavascriptInterface")
	static WebView createWebView(WebView view, Context context, ViewGroup viewContainer, boolean forceDark) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		if (view == null) { // not yet created or destroyed
			sContextWrapper = new MutableContextWrapper(context);
			view = new WebView(sContextWrapper);
			if (forceDark && Build.VERSION.SDK_INT >= 29) {
				WebSettings settings = view.getSettings();
				settings.setForceDark(WebSettings.FORCE_DARK_ON);
			}
			sJsBridge = new JsBridge();
			// The same bridge object is exposed under two JavaScript names.
			view.addJavascriptInterface(sJsBridge, "wa203cb");
			view.addJavascriptInterface(sJsBridge, "wa204cb");
		}
		view.setLayoutParams(layoutParams);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		return view;
	}

	/**
	 * Any WebView left from an earlier session is destroyed first, so the new screen starts with a
	 * fresh page. The suggestions extra is always set, even when the list is null.
	 */
	public static void startForResult(Activity activity, int requestCode, String url, ArrayList<CharSequence> suggestions) {
		WebView webView = sWebView;
		if (webView != null) {
			webView.destroy();
			sWebView = null;
		}
		Intent intent = new Intent(activity, RecordActivity.class);
		if (url != null) {
			intent.putExtra("me.weltevo.record.url", url);
		}
		intent.putCharSequenceArrayListExtra("me.weltevo.record.suggestions", suggestions);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Wires the go button and keyboard action to loadAddressText, then builds the injected script:
	 * jq3, a CRLF, then the other four raw resources. Capacity is 128*880 = 112,640 chars. It must
	 * run after ensureWebView, because WebRecorder wraps sWebView, and it keeps a MacroRecorder
	 * already restored from saved state.
	 */
	private void initNavigator() {
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadAddressText();
			}
		});
		
		addressText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	loadAddressText();
            	// Every editor action is consumed, not only the "go" action.
            	return true;
            }
        });
		StringBuilder sb  = new StringBuilder(128*880);
		AndroidUtils.appendRawResource(sb, this, R.raw.jq3);
		String s = ResourceReader.readRaw(this, R.raw.cssesc, R.raw.path, R.raw.antw, R.raw.aufnahme);
		sb.append("\r\n").append(s);
		FilePageCache cStorage = new FilePageCache(new File(getCacheDir(), "web"));
		if (macroRecorder == null) {
			macroRecorder = new MacroRecorder();
		}
		navigator = new WebRecorder(sWebView, cStorage, sb.toString(), sJsBridge);
		navigator.addListener(new WebEventHandler(this));
	}

    private void loadIntentUrl(){
		// Runs only on a fresh start. It hides the soft keyboard and gives focus to the page.
		String url = getIntent().getStringExtra("me.weltevo.record.url");
		if (url != null) {
			loadUrl(url);
			addressText.setText(url);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			sWebView.requestFocus();
		}
    }
	
	private void destroyWebView() {
		// The view is detached before it is destroyed, and failures in destroy are ignored.
		// Clearing the field makes the next ensureWebView build a new view.
		if (sWebView != null) {
			detachWebView();
			try { 
				sWebView.destroy(); 
			} catch (Throwable t) {				
			}
			sWebView = null;
		}
	}

	public WebView ensureWebView() {
		// Reuses the static view when present. Otherwise it builds one, forcing dark mode when
		// night mode is on.
		sWebView = createWebView(sWebView, this, webViewContainer, isNightMode());
		return sWebView;
	}

	public void detachWebView() {
		if (sWebView == null) {
			return;
		}
		// Looks up the container again instead of relying on the field.
		webViewContainer = (ViewGroup) findViewById(R.id.navigate_webview_placeholder);
		// ensure it is detached from any previous parent
		webViewContainer.removeView(sWebView);
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back moves through the page history while possible and marks the recorder as going back.
		// Only when there is no history is the view destroyed and the screen closed.
		if (sWebView != null && sWebView.canGoBack()) {
			macroRecorder.setGoingBack(true);
			sWebView.goBack();
		} else {
			destroyWebView();
			super.onBackPressed();
		}
	}

	public void beginChooseSelection() {
		// Clear focus - else the keyboard would stay up all the time
		addressText.setFocusable(false);
		// The source request itself happens in showLoadingDialog.
		showLoadingDialog();
	}

	private void openCssEditor(String html) {
		// Order matters: detach, save page state, then clean the macro list by removing redundant
		// clicks before merging clicks. The title set by saveWebState is then overwritten with the
		// given html. The editor is started with request code 1, and onActivityResult closes this
		// screen on RESULT_OK.
		Intent intent = new Intent(this, CssActivity.class);
		intent.putExtra("mode", CssActivity.JobMode.NEW_JOB);
		detachWebView();
		saveWebState();

		List<MacroAction> list = macroRecorder.buildMacroList();
		MacroAction.removeRedundantClicks(list);
		MacroAction.mergeClicks(list);
		recordingState.setMacros(list);
		WebSettings webSettings = sWebView.getSettings();
		String userAgentString = webSettings.getUserAgentString();
		recordingState.setContentSelector(userAgentString);
		String lang = WebViewHelper.getAcceptLanguage(webSettings);
		recordingState.setContentFilter(lang);
		recordingState.setTitle(html);
		dismissLoadingDialog();
		startActivityForResult(intent, 1);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(addressText.getWindowToken(), 0);
	}

	public void loadUrl(String url) {
		// Empty input only shows a toast and navigates nowhere.
		if (StringUtils.isEmpty(url)) {
			showToast(getString(R.string.navigate_invalid_url));
			return;			
		}
		try {
			// For this special link, a true result from verifyUserAndTrack closes the screen
			// without navigating. Any failure is logged and loading continues.
			if (url.contains("//xp.pagewatch.example/")) {
				if (new SettingsSync(getApplicationContext()).verifyUserAndTrack(url)) {
					finish();
					return;
				}
			}
		} catch (Throwable t) {
			Logger2.logError(2982634L, "xp-link", t);
		}
		try {
			url = TextUtils2.normalizeUrl(url);
		} catch (MalformedURLException ex) {
			// Not a URL: search for the text instead
			try {
				String encoded = URLEncoder.encode(url, "UTF-8");
				if (Region.isChina()) {
					url = "http://www.baidu.com/s?wd=" + encoded;
				} else {
					url = "https://www.google.com/search?q=" + encoded;
				}
			} catch (UnsupportedEncodingException ex2) {
				// UTF-8 is always supported by the platform, so this is not expected to happen.
				throw new Error(ex2);
			}
		} catch (Throwable t) {
			Logger2.logError(862982529L, "urlverify", t);
		}
		hideKeyboard();
		// The URL is stored as the last one entered before navigating.
		AppSettings.getInstance(getApplicationContext()).setLastUrlEntered(url);
		navigator.navigate(url, true);
	}

	public void loadAddressText() {
		String url = StringUtils.normalize(addressText.getText().toString());
		loadUrl(url);
	}

	private void selectUserAgent(String[] userAgents, MenuItem[] items, MenuItem item, int index) {
		// Acts like a radio group: every other item is unchecked. Index 0 passes null for the
		// default agent, and setUserAgent reloads the page.
		for (int i = 0; i < items.length; i++) {
			MenuItem it = items[i];
			if (i != index) {
				it.setChecked(false);
			}
		}
		item.setChecked(true);
		setUserAgent(index == 0 ? null : userAgents[index]);
		userAgentIndex = index;
	}
	private void updateMacroText() {
		// The action labels come from the advanced or basic array according to the setting. A
		// toast appears only when the text changed and is not blank, and not while
		// AppLinks.isSubsystemForAndroid is set.
		AppSettings settings = AppSettings.getInstance(this);
		int id = settings.isAdvancedEnabled() ? R.array.macros_actions_advanced : R.array.macros_actions;
		String[] descr = getResources().getStringArray(id);
		macroRecorder.setRecordInputs(settings.isOfflineMode());
		String actionsText = macroRecorder.describe(descr);
		if (!actionsText.equals(lastMacroText) && actionsText.trim().length() > 0) {
			lastMacroText = actionsText;
			if (!AppLinks.isSubsystemForAndroid) {
				showToast(actionsText);
			}
		}
	}

	private void showToast(String msg) {
		if (toast != null) {
			// Cancelling first makes a new message replace the old one at once instead of queueing
			// behind it.
			toast.cancel(); // remove old toasts instantly
		}
		toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	private void showLoadingDialog() {
		// The flag is set before the source request, so onPageSource opens the editor. Cancelling
		// the dialog clears it, so a late source is ignored.
		loadingChanges = true;
		String msg = getString(R.string.changes_loading);
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				loadingChanges = false;
			}
		});
		loadingDialog = dialog;
		loadingDialog.show();				
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				navigator.requestHtmlSource();
			}
		});
	}

	public void setChooseEnabled(final boolean enabled) {
		// The flag updates at once, but the menu update is posted to the UI thread. Before
		// onCreateOptionsMenu has run, menu is null and the flag is read when the menu is built.
		forwardAvailable = enabled;
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void run() {
				if (menu != null) {
					MenuItem item = menu.findItem(R.id.navigate_menu_chooseItem);
					if (item != null) {
						item.setEnabled(enabled);
						invalidateOptionsMenu();
					}
				}
			}
		});
	}

	private void setChooseIconAlpha(boolean enabled) {
		if (chooseItem == null) {
			return;
		}
		Drawable icon = chooseItem.getIcon();
		if (icon != null) {
			// A disabled icon uses alpha 90 out of 255, about 35% opacity.
			icon.setAlpha(enabled ? 255 : 90);
		}
	}

	/**
	 * @param userAgent
	 *            the user-agent string, or null for the default one
	 */
	public void setUserAgent(String userAgent) {
		final WebSettings settings = sWebView.getSettings();
		settings.setUserAgentString(userAgent);
		boolean overviewMode = WebViewHelper.applyOverviewMode(settings);
		WebViewHelper.setViewportMode(settings, sWebView, overviewMode);
		recordingState.setNotifyEnabled(overviewMode);
		sWebView.reload();
	}

	/**
	 * Copies the page source, last URL and favicon bytes into the job, skipping any that are null.
	 */
	private void saveWebState() {
		String pageSource = navigator.getPageSource();
		if (pageSource != null) {
			recordingState.setTitle(pageSource);
		}
		String url = navigator.getLastUrl();
		if (url != null) {
			recordingState.setJobName(url);
		}
		byte[] snapshot = navigator.getFavicon();
		if (snapshot != null) {
			recordingState.setSnapshotBytes(snapshot);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("RecordActivity: onActivityResult: " + resultCode);
		// Only RESULT_OK is passed back and ends recording. Any other result leaves the user on
		// this screen with the page intact.
		if (resultCode == RESULT_OK) {
			setResult(resultCode);
			destroyWebView();
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMenuHelpEnabled(true);
		setAnimateTransitions(true);
		setIntroduction(R.string.navigate_introduction, "record", true);
		setNeutralButton(R.string.help_more, (dialog, which) -> showRecorderHelp(dialog, which));
		try {
			// Failures to open the icon database are ignored.
			WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
		} catch (Throwable t) {

		}
		try {
			setContentView(R.layout.activity_navigate);
		} catch (Exception e) {
			Logger2.logError(202210301904L, "record layout", e);
			setContentView(R.layout.activity_record_fallback);
		}
		setTitle(R.string.navigate_title);
		setSubtitle(getString(R.string.navigate_subtitle));

		addressText = (AddressText) findViewById(R.id.navigate_addressTextField);
		SuggestionAdapter<CharSequence> suggestions = new SuggestionAdapter<CharSequence>(this,
				R.layout.suggestion, getIntent().getCharSequenceArrayListExtra("me.weltevo.record.suggestions"));
		suggestions.setHighlightColorAttr(R.attr.color_link);
		addressText.setAdapter(suggestions);
		goButton = findViewById(R.id.navigate_goButton);
		webViewContainer = (ViewGroup) findViewById(R.id.navigate_webview_placeholder);
		sWebView = ensureWebView();
		progressBar = (ProgressBar) findViewById(R.id.progress);
		if (recordingState == null) {
			recordingState = AppState.getInstance();
		}
		if (savedInstanceState != null) {
			// Restore state after recreation
			if (recordingState == null) {
				recordingState = AppState.loadFrom(getFilesDir());
				AppState.setInstance(recordingState);
			}
			macroRecorder = (MacroRecorder) savedInstanceState.getSerializable("rec");
			forwardAvailable = savedInstanceState.getBoolean("forward");
		}
		if (recordingState == null) {
			recordingState = AppState.getOrCreateInstance();
		}
		initNavigator();
		if (savedInstanceState == null) {
			loadIntentUrl();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.navigate, menu);
		MenuItem selection = menu.findItem(R.id.navigate_menu_chooseItem);
		selection.setEnabled(forwardAvailable);
		MenuItem optionsMenu = menu.findItem(R.id.navigate_menu_advanced);
		SubMenu advancedMenu = optionsMenu.getSubMenu();
		final String[] userAgents = getResources().getStringArray(R.array.user_agents);
		final String[] userAgentNames = getResources().getStringArray(R.array.user_agents_descr);
		final MenuItem[] items = new MenuItem[userAgents.length];
		for (int i = 0; i < userAgents.length; i++) {
			int index = i;
			items[i] = advancedMenu.add(userAgentNames[i]);
			items[i].setCheckable(true);
			items[i].setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					selectUserAgent(userAgents, items, item, index);
					// Returning false lets normal menu handling continue after the selection.
					return false;
				}
			});
		}
		items[userAgentIndex].setChecked(true);
		this.menu = menu;
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// The introduction is shown until UsageTracker reports enough usage. Failures are
			// logged only.
			if (!UsageTracker.getInstance(getApplicationContext()).hasEnoughUsage()) {
				showIntroDialog(false);
			}
		} catch (Throwable t) {
			Logger2.logError(184609315L, "introduction", t);
		}
	}

	@Override
	public void onStop() {
		// Also cancels a pending SSL handler so it does not stay unresolved while the screen is
		// stopped.
		dismissLoadingDialog();
		setChooseIconAlpha(true);
		if (sslHandler != null) {
			sslHandler.cancel();
			sslHandler = null;
		}
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.navigate_menu_chooseItem) {
			// The choose item is consumed even when disabled, but does nothing then.
			if (forwardAvailable)
				beginChooseSelection();
			return true;
		} else if (id == R.id.menu_help) {
			showIntroDialog(true);
			return true;
		} else if (id == R.id.navigate_menu_refresh) {
			if (sWebView != null) {
				sWebView.reload();
			}
			return true;		
		} else if (id == R.id.navigate_menu_quit) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showRecorderHelp(DialogInterface dialog, int which) {
		HelpActivity.startHelp(this, "recorder");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Refreshes the icon alpha from the item's enabled state every time the menu is prepared.
		chooseItem = menu.findItem(R.id.navigate_menu_chooseItem);
		setChooseIconAlpha(chooseItem.isEnabled());
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The view is re-added only when its parent is not this screen's container, as after
		// onPause or a new instance. Its context moves to this activity, the clients are
		// reattached and the page script is put back into recording with the selection cleared.
		if (sWebView != null && sWebView.getParent() != webViewContainer) {
			// reattach the web view kept across activity instances
			sContextWrapper.setBaseContext(this);
			webViewContainer.addView(sWebView);
			navigator.attachClients(sWebView, sJsBridge);
			try {
				navigator.evaluateScript("wcc_state = 'recording';");
				navigator.evaluateScript("wcc_clearSelection();");
			} catch (Exception e) {
				Logger2.logError(23489689289L, "resume-eval", e);
			}
		}
		setChooseIconAlpha(forwardAvailable);
		addressText.setFocusable(true);
		addressText.setFocusableInTouchMode(true);
	}

	@Override
	public void onPause() {
		if (!addressText.hasFocus()) {
			// Hide keyboard
			addressText.setFocusable(false);
		}
		// detach before going to the background
		webViewContainer.removeView(sWebView);
		if (toast != null) {
			// Only a toast that is showing is cancelled.
			View view = toast.getView();
			if (view != null && view.isShown()) {
				toast.cancel();
			}
		}
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// An empty address field gets focus, so a user who opened the screen without a URL can
		// type at once.
		if (addressText.getText().length() == 0) {
			addressText.requestFocus();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The job is written to the files directory, where onCreate can load it after process
		// death. The recorder and choose flag go into the bundle under "rec" and "forward".
		saveWebState();
		recordingState.saveTo(getFilesDir());
		outState.putSerializable("rec", macroRecorder);
		outState.putSerializable("forward", forwardAvailable);
		super.onSaveInstanceState(outState);
	}
}
