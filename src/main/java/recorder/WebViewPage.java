/*
 * Drives an Android WebView as a request session: callers on a worker thread load pages, post
 * forms, click elements or change inputs, and each step posts its WebView work to the main thread
 * and then blocks on ioNotifier. PageClient and ChromeClient turn WebView events such as page
 * start and finish, errors, auth, SSL, dialogs and progress into flag changes and ioNotifier
 * calls. JsBridge and onJsPrompt pass strings from the injected page script into handleMessage.
 * Page HTML is fetched by evaluating retrieveHtmlSource() and comes back as a message stored in
 * content, and contentFresh tells getContent whether it must fetch again. markNavigating must run
 * before a navigation so that setCurrentUrl treats the next URL change as expected rather than as
 * a redirect.
 */
package recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import me.weltevo.android.AndroidUtils;
import me.weltevo.android.SystemClockSource;
import me.weltevo.macros.MacroAction;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

import app.AppContext;
import app.cookie.Cookie2;
import app.html.BaseRequest;
import app.html.ConnectionSpeed;
import app.html.HtmlDocument;
import app.html.HtmlForm;
import app.html.UrlChecks;
import app.html.UrlChecks.InvalidUrlException;
import app.html.WebSession.CertificateMismatchException;
import app.html.WebSession.HttpStatusException;
import app.html.WebSession.RedirectException;
import app.html.WebSession.SessionException;
import app.html.WebSession.SessionListener;
import app.keystore.CryptoUtils;
import app.net.RateLimiter;
import app.net.UrlPicker;
import app.util.ActivityWaiter;
import app.util.CookieUtils;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.TextUtils2;

public class WebViewPage extends BaseRequest
{
	/**
	 * Most of these callbacks run on the main thread. WebView calls shouldInterceptRequest on a
	 * background thread, so that method only marks activity and delegates.
	 */
	private class PageClient extends WebViewClient
	{
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// reload loads about:blank to free memory. Its finish only ends that wait and leaves
			// the page flags, url and listeners untouched.
			if ("about:blank".equalsIgnoreCase(url))
			{
				ioNotifier.endActivity();
				return;
			}
			frameLoaded = true;
			pendingRequest = false;
			
			// Clearing contentFresh makes the next getContent request the HTML again. Clearing
			// scriptLoaded and replaying lets the new document receive the init and replay
			// scripts, because the previous page's JavaScript state is gone.
			contentFresh = false;
			scriptLoaded = false;
			replaying  = false;
			cookieStore.recordPage(url);
			try
			{
				// When the URL changed without markNavigating and validateParameter rejects it,
				// setCurrentUrl throws RedirectException. The load is then stopped and the error
				// is handed to the waiter.
				setCurrentUrl(url);
			}
			catch (RedirectException e)
			{
				ioNotifier.failWith(e);
				webView.stopLoading();
				return;
			}
			// replaying is reset right before runInitialScript so the init script is evaluated for
			// this page. runInitialScript sets it back to true.
			replaying  = false;
			runInitialScript();
			// scriptLoaded stays false until the replay script reports "script-is-ready" through
			// handleMessage.
			scriptLoaded = false;
			
			injectReplayScript();
			ioNotifier.endActivity();
			for (SessionListener listener : listeners)
				listener.onMessage(url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			
			// Counts an estimated 400 bytes of overhead plus the URL length as downloaded traffic.
			// For example, a 50-character URL records 450.
			jobList.addDownloaded(400 + url.length(), networkType, true);
			cookieStore.recordPage(url);
			try
			{
				setCurrentUrl(url);
			}
			catch (RedirectException e)
			{
				ioNotifier.failWith(e);
				webView.stopLoading();
				return;
			}
			// The navigation flag is consumed here. Any later URL change on this page is checked
			// as a redirect by setCurrentUrl.
			navigating = false;
			// While pendingRequest is true, an arriving HTML source message does not end the wait.
			// Only onPageFinished or an error on the main page clears the flag.
			pendingRequest = true;
			ioNotifier.startActivity("loading page " + url);
			for (SessionListener listener : listeners)
				listener.onStatus(url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl)
		{
			String errorText;
			// Verbose mode adds the numeric WebView error code to the message.
			if (context.isVerbose())
				errorText = description + " (" + failingUrl + " - error: " + errorCode + ")";
			else
				errorText = description + " (" + failingUrl + ")";
			
			// A failure that is not for the current url, compared with
			// TextUtils2.equalsIgnoreCase2, is only logged. A failure of the current page fails
			// the pending wait and clears pendingRequest.
			boolean isCurrentPage = TextUtils2.equalsIgnoreCase2(url, failingUrl);
			
			IOException exception = new IOException(errorText);
			if (isCurrentPage)
			{
				ioNotifier.failWith(exception);
				pendingRequest = false;
			}
			else
				context.log(Level.WARNING, "ioerror", exception);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.M)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			// Sub-frame errors are only logged. Main-frame errors go to the default WebViewClient
			// handling, which forwards them to the older overload above.
			if (!request.isForMainFrame())
				context.log(Level.WARNING, "error", request.getUrl(), error.getDescription());
			else
				super.onReceivedError(view, request, error);
		}
		
		@Override
		public void onReceivedHttpAuthRequest(final WebView view, HttpAuthHandler handler,
			String host, String realm)
		{
			boolean success = false;
			try
			{
				// checkUrl is used only to choose the default port when host has none.
				String checkUrl = UrlPicker.firstNonNull(view.getUrl(), url, view.getOriginalUrl(), "http://" + host);
				// A host without a port gets ":443" if checkUrl contains "https" (ignoring case),
				// otherwise ":80". So "example.com" on an https page is looked up as
				// "example.com:443".
				if (!host.contains(":"))
					host += StringUtils.containsIgnoreCase(checkUrl, "https") ?  ":443" : ":80";
				context.trackAuth("httpauth", host, realm);
				// Credentials are supplied at most three times per navigation, because
				// markNavigating resets authAttempts. Once the limit is reached the challenge is
				// cancelled instead of being answered again.
				if (resultHandler != null && authAttempts < 3)
				{
					String[] credentials = resultHandler.lookup(host, realm);
					if (credentials != null)
					{
						context.trackAuth("httpauth_grant", credentials[0]);
						authAttempts ++;
						// authProceeded makes onReceivedHttpError skip the 401 status that comes
						// with a challenge that has already been answered.
						authProceeded = true;
						handler.proceed(credentials[0], credentials[1]);
						success = true;
						return;
					}
				}
				context.log(Level.SEVERE, "httpauth_fail", host, realm);
				authProceeded = false;
			}
			finally
			{
				// This finally block cancels the handler on every path that did not proceed,
				// including an exception thrown by lookup.
				if (!success)
				{
					handler.cancel();
					authProceeded = false;
				}
			}
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
		{
			// A 401 is not reported while credentials are being tried for it.
			if (errorResponse.getStatusCode() == 401 && authProceeded)
				return;
			
			Level level = request.isForMainFrame() ? Level.SEVERE : Level.WARNING;
			String url = request.getUrl().toString();
			// Missing favicons are ignored completely, without even being logged.
			if (url.endsWith("/favicon.ico"))
				return;
			context.log(level, "ioerror", url, "HTTP " + errorResponse.getStatusCode() + " - " + errorResponse.getReasonPhrase());
			if (!request.isForMainFrame())
				return;
			// Only a main-frame error for the current URL fails the wait with the status and
			// reason. pendingRequest is cleared for every main-frame HTTP error.
			if (TextUtils2.equalsIgnoreCase2(url, getCurrentUrl()))
				ioNotifier.failWith(new HttpStatusException(errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), url));
			pendingRequest = false;
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error)
		{
			boolean success = false;
			try
			{
				// Only errors for the URL being shown, current or original, are handled. For any
				// other URL the finally block just cancels the request without failing the wait.
				if (TextUtils2.equalsNullSafe(view.getUrl(), error.getUrl()) || TextUtils2.equalsNullSafe(view.getOriginalUrl(), error.getUrl()))
				{
					X509Certificate x509Certificate = WebViewHelper.getX509Certificate(error);
					String fingerprint = CryptoUtils.fingerprintOr(x509Certificate, "<fingerprint not available>");
					// The connection continues only when errorHandler exists and accepts the
					// certificate. If no fingerprint can be computed, a placeholder text is passed
					// instead.
					boolean accept = errorHandler != null && errorHandler.verify(x509Certificate, fingerprint);
					if (accept)
					{
						handler.proceed();
						success = true;
						return;
					}
					String errorMessage = WebViewHelper.getSslErrorMessage(error, context2.getResources());
					handler.cancel();
					// success is set after the explicit cancel so the finally block does not
					// cancel a second time.
					success = true;
					
					String errorFingerprintUrl = WebViewHelper.getSslErrorHost(error, url);
					
					ioNotifier.failWith(new CertificateMismatchException(
							errorMessage, fingerprint, errorFingerprintUrl));
					pendingRequest = false;
				}
			}
			finally
			{
				if (!success)
				{
					handler.cancel();
				}
			}
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			// Each resource request counts as activity. requestInterceptor receives the requested
			// URL and the current page URL. Returning null lets WebView load the resource from the
			// network.
			ioNotifier.markActivity();
			return requestInterceptor.intercept(url, WebViewPage.this.url, false);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Main-frame navigations go through the URL checks below. Sub-frame navigations are
			// blocked by returning true, but they still count as activity.
			if (request.isForMainFrame())
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			else
			{
				ioNotifier.markActivity();
				return true;
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			try
			{
				// URLs that UrlChecks rejects as non-HTTP are swallowed rather than loaded.
				UrlChecks.checkHttpUrl(url);
			}
			catch (InvalidUrlException e)
			{
				return true;
			}
			ioNotifier.markActivity();
			try
			{
				setCurrentUrl(url);
			}
			catch (RedirectException e)
			{
				ioNotifier.failWith(e);
				webView.stopLoading();
				return true;
			}
			// Returning false lets WebView load the URL itself.
			return false;
		}
		
	}
	
	/**
	 * Exposed to page JavaScript under the name set in createWebView. WebView calls its methods on
	 * a background thread, so each message is re-posted to the main thread before handleMessage
	 * touches shared state.
	 */
	private class JsBridge
	{
		@JavascriptInterface
		public void message(final String name)
		{
			postToMainThread(new Runnable() {
				@Override
				public void run()
				{
					handleMessage(name);
				}
			});
		}
		
	}
	
	private class ChromeClient extends WebChromeClient
	{
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID)
		{
			if (message == null)
				return;
			// Console text is cut to 254 characters before it is used in rate-limit keys or
			// tracked.
			String shortText = StringUtils.ellipsize(message, 254).toString(); 
			// There are three limits, each with a 30000 ms window: count 10 for all console
			// messages, 1 per distinct text and 2 per source line. The event is tracked only when
			// the combined check passes.
			boolean trace = rateLimiter.limit("web_console", 10, 30000L)
					.limit("web_console" + shortText, 1, 30000L)
					.limit("web_console" + sourceID + lineNumber, 2, 30000L)
					.check();
			if (trace)
				context.trackEvent("web_console", shortText); 
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result)
		{
			// Dialogs are confirmed at once so page scripts never wait for a user. Alert and
			// confirm texts are recorded, but beforeunload texts are not.
			result.confirm();
			context.record("web_alert", message);
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result)
		{
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result)
		{
			result.confirm();
			context.record("web_confirm", message);
			return true;
		}
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult promptResult)
		{
			try
			{
				// prompt() is a second channel from the page script. A message that handleMessage
				// recognises is consumed, and anything else is recorded as a web prompt. The
				// prompt is answered in finally, so it is answered even when handling throws.
				if (!handleMessage(message))
					context.record("web_prompt", message);
			}
			finally
			{
				promptResult.confirm("weltevo");
			}
			return true;
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// Any positive progress marks the frame as loaded. Listeners receive progress scaled
			// to 0..1, so 40 becomes 0.4.
			if (newProgress > 0)
				frameLoaded = true;
			ioNotifier.markActivity();
			for (SessionListener listener : listeners)
				listener.onProgress(newProgress / 100d);
		}
		
		@Override
		public void onReceivedIcon(WebView view, Bitmap icon)
		{
			try
			{
				// The page icon, compressed to PNG, replaces body when compression gives a result.
				// Failures are logged and otherwise ignored.
				byte[] compressed = AndroidUtils.compressPng(icon);
				if (compressed != null)
					body = compressed;
			}
			catch (Throwable t)
			{
				Logger2.logError(2019102401L, "favicon", t);
			}
		}
	}
	
	private final CookieStore2 cookieStore;
	private WebView webView;
	/**
	 * Waiter that callers block on for page loads, HTML retrieval and injected actions. WebView
	 * callbacks and handleMessage end it, mark activity on it or fail it.
	 */
	private final ActivityWaiter<IOException> ioNotifier;
	/**
	 * Waiter used only by loadJavascript, ended by the "script-is-ready" message.
	 */
	private final ActivityWaiter<Exception> scriptNotifier;
	private boolean pageVisible;
	private boolean webViewReady;
	/**
	 * Parsed form of content. handleMessage clears it when new HTML arrives, and getResponse
	 * rebuilds it.
	 */
	private HtmlDocument cachedContent;
	private boolean navigating;
	/**
	 * True while content matches the current page. It starts true so the first getContent returns
	 * content without waiting.
	 */
	private boolean contentFresh = true;
	private boolean pendingRequest;
	private final RateLimiter rateLimiter = new RateLimiter();
	private final RecordingState requestInterceptor = new RecordingState();
	private String startScript;
	private String initScript;
	private final List<MacroAction> macroActions = new ArrayList<MacroAction>();
	/**
	 * Last script passed to evaluateJs, logged together with "exception-thrown" messages from the
	 * page.
	 */
	private String lastScript = "";
	private final Context context2;
	private final boolean useEvaluateJs;
	/**
	 * Set once initScript has been evaluated for the current page, so it runs at most once per
	 * page.
	 */
	private volatile boolean replaying;
	private volatile boolean scriptLoaded;
	private boolean closed;
	private boolean frameLoaded;
	/**
	 * Number of credential answers since the last markNavigating. It is volatile because auth
	 * callbacks and worker-thread navigation both touch it.
	 */
	private volatile int authAttempts;
	private volatile boolean authProceeded;

	
	public WebViewPage(Context context, AppContext context2, WebView webview, String startScript, String initScript)
	{
		super(context2);
		// The Android Context is stored as context2 and used to create the WebView and read
		// resources. The AppContext goes to the superclass.
		this.context2 = context;
		this.webView = webview;
		ioNotifier = new ActivityWaiter<>(new SystemClockSource());
		scriptNotifier = new ActivityWaiter<>(new SystemClockSource());
		// Waiting for the replay script is limited to 30 seconds until setTimeout replaces it.
		scriptNotifier.setTimeout(30 * 1000);
		cookieStore = new CookieStore2();
		this.useEvaluateJs = true;
		this.initScript = initScript;
		this.startScript = startScript;
	}
	
	private void logMessage(String text)
	{
	}
	
	/**
	 * replaying acts as an "already ran" flag for the current page, which onPageFinished clears.
	 */
	private void runInitialScript()
	{
		if (replaying)
			return;
		evaluate(initScript);
		replaying = true;
	}
	
	/**
	 * Blocks in loadJavascript until the replay script reports ready, so it must be called from a
	 * worker thread.
	 */
	private void ensureScriptLoaded()
	{
		runInitialScript();
		if (scriptLoaded)
			return;
		loadJavascript();
	}
	
	private void ensureWebView()
	{
		// A null reference, left by clearSession, also causes a new WebView to be built.
		if (webView == null || !webViewReady)
		{
			createWebView();
			webViewReady = true;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void evaluateJs(final String js, final ValueCallback<String> callback)
	{
		// Recorded before evaluating so that an "exception-thrown" message can be logged with the
		// script that was last started.
		lastScript = js;
		if (useEvaluateJs)
			webView.evaluateJavascript(js, callback);
		else
		{
			webView.loadUrl("javascript:" + js);
			if (callback != null)
			{
				postToMainThread(new Runnable() {
					
					@Override
					public void run()
					{
						callback.onReceiveValue(null);
						
					}
				});
			}
		}
	}
	
	private void evaluate(final String js)
	{
		evaluateOnUi(js, null);
	}
	
	private void evaluateLater(final String js, final ValueCallback<String> callback)
	{
		postToMainThread(new Runnable() {
			
			@Override
			public void run()
			{
				evaluateJs(js, callback);
				
			}
		});
	}
	
	/**
	 * WebView may only be used on the main thread. A call made there runs directly, and a call
	 * from any other thread is posted to it.
	 */
	private void evaluateOnUi(final String js, final ValueCallback<String> callback)
	{
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			evaluateJs(js, callback);
		else
			evaluateLater(js, callback);
	}
	
	private void delayIfVisible(String elementId)
	{
		// Only a visible page is slowed down. The element is highlighted through setReferer and
		// the calling thread pauses one second so the user can see the action. An interrupt ends
		// the pause early and restores the interrupt flag.
		if (!pageVisible)
			return;
		setReferer(elementId);
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
	
	// handles a message sent by the script injected into the page
	private boolean handleMessage(String name)
	{
		String actionMessage = name;
		if (name.startsWith("source8262913567: "))
		{
			// Everything after the fixed prefix becomes content. The parsed cache is dropped and
			// the size is counted as downloaded.
			content = name.substring(18);
			cachedContent = null;
			contentFresh = true;
			jobList.addDownloaded(content.length(), networkType, false);
			// While a page load is still pending, the wait is left for onPageFinished to end.
			// Otherwise this source message ends it.
			if (!pendingRequest)
			{
				ioNotifier.endActivity();
				actionMessage = "done waking up";
			}
			else
				actionMessage = "already another request";
		}
		else if ("content-modified".equals(name))
		{
			// At FASTEST speed, DOM-change and ajax notices are ignored so they cannot extend
			// waits.
			if (getWaiter() == ConnectionSpeed.FASTEST)
			{
				return true;
			}
			// A DOM change makes the stored HTML stale and counts as activity.
			contentFresh = false;
			ioNotifier.markActivity();
			return true;
		}
		else if (name.equals("page-is-ready"))
		{
			ioNotifier.markActivity();
			return true;
		}
		else if (name.equals("script-is-ready"))
		{
			scriptNotifier.endActivity();
			scriptLoaded = true;
			return true;
		}
		else if (name.startsWith("target-not-found: "))
		{
			// Fails the current wait with a SessionException carrying the trimmed text after the
			// prefix.
			String text = name.substring(17).trim();
			logMessage("target not found: " + text);
			ioNotifier.failWith(new SessionException(text));
			return true;
		}
		else if (name.startsWith("scrollto "))
		{
			scrollTo(name);
			return true;
		}
		else if (name.startsWith("ajax: "))
		{
			if (getWaiter() == ConnectionSpeed.FASTEST)
			{
				return true;
			}
			logMessage(name);
			// "ajax: 0" removes the "ajax" pending deadline. Any other count adds one of
			// scaleTimeout(15 s), for example 30000 ms at SLOWER or 1500 ms at FASTER.
			if (name.equals("ajax: 0"))
			{
				logMessage("Ajax calls finished.");
				ioNotifier.markActivity();
				ioNotifier.removePending("ajax");
			}
			else
			{
				ioNotifier.markActivity();
				ioNotifier.addPendingDeadline("ajax", scaleTimeout(15 * 1000));
			}
			return true;
		}
		else if (name.startsWith("done: "))
		{
			// The token after the prefix is the one created in scheduleAck. interruptWaiter
			// receives it.
			String text = name.substring(5).trim();
			ioNotifier.interruptWaiter(text);
		}
		else if (name.startsWith("iframe-follow") && name.contains("\t"))
		{
			// The URL after the first tab is loaded as a new top-level page, but only if it passes
			// the HTTP URL check.
			String newUrl = name.substring(name.indexOf('\t') + 1);
			try
			{
				UrlChecks.checkHttpUrl(newUrl);
			}
			catch (InvalidUrlException e)
			{
				logMessage("iframe not followed: " + newUrl);
				return true;
			}
			loadPage(newUrl);
			return true;
		}
		else if (name.startsWith("exception-thrown\t"))
		{
			String exceptionText = name.substring(17);
			Logger2.logError(20210606L, lastScript, new ExecutionException(exceptionText, null));
			return true;
		}
		else
		{
			try
			{
				// Any other text is tried as a macro line relative to the current url. Text that
				// does not parse returns false, which makes onJsPrompt record it as a prompt.
				MacroAction action = MacroAction.parseLine(name, url, true);
				macroActions.add(action);
				return true;
			}
			catch (ParseException e)
			{
				logMessage("webview:: other alert: " + name);
				return false;
			}
		}
		
		// Only the HTML source and "done: " branches reach this point.
		logMessage(actionMessage);
		return true;
	}
	
	
	/**
	 * Called before any action that may change the page. navigating lets the next onPageStarted
	 * accept the new URL without redirect checks. It also resets auth tracking and clears an
	 * earlier failure so it does not leak into the new wait.
	 */
	private void markNavigating()
	{
		navigating = true;
		contentFresh = false;
		authAttempts = 0;
		authProceeded = false;
		ioNotifier.clearFailure();
	}
	
	private void applyCookies()
	{
		// A cookie with a domain is set once. A cookie without a domain is set for each entry of
		// cookieNames, with a leading dot added when missing, so "example.com" becomes
		// ".example.com".
		if (cookies != null && cookies.size() > 0)
		{
			CookieManager cookieManager = CookieManager.getInstance();
			for (Cookie2 cookie : cookies)
			{
				String domain = cookie.getDomain();
				if (domain != null)
					setCookie(cookieManager, cookie, domain);
				else if (cookieNames != null)
				{
					for (String domain2 : cookieNames)
						setCookie(cookieManager, cookie, domain2.startsWith(".") ? domain2 : "." + domain2);

				}
			}
			WebViewHelper.syncCookies();
		}
	}
	
	private String encodeForm(Map<String, String> fields)
	{
		// Builds a JSON object string of the fields, later embedded in the wcc_change_input call.
		// A JSONException is rethrown unchecked.
		JSONObject result = new JSONObject();
		for (Map.Entry<String, String> field : fields.entrySet())
		{
			try
			{
				result.put(field.getKey(), field.getValue());
			}
			catch (JSONException e)
			{
				throw new RuntimeException(e);
			}
		}
		return result.toString();
	}
	
	private String encodeQuery(String urlRemainder)
	{
		// Turns a query string into a JSON object string. Because put replaces an earlier value, a
		// repeated name keeps its last value in list order, so "a=1&a=2" gives {"a":"2"} if the
		// parser returns the pairs in order.
		JSONObject result = new JSONObject();
		try
		{
			List<NameValuePair> params = TextUtils2.parseQueryParams(urlRemainder);
			for (NameValuePair nvp : params)
			{
				result.put(nvp.getName(), nvp.getValue());
			}
		}
		catch (URISyntaxException e)
		{
			throw new RuntimeException(e);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
		return result.toString();
	}
	
	private void setCookie(CookieManager cookieManager, Cookie2 cookie,
			String domain)
	{
		boolean secure = cookie.isSecure();
		String cookieUrl = secure ?
				"https://" + domain : "http://" + domain;
		if (cookie.getPath() != null)
			cookieUrl += cookie.getPath();
		CharSequence cookieString = CookieUtils.formatCookieHeader(
				Collections.<Cookie2>singletonList(cookie));
		String cookieString2 = cookieString.toString();
		// A cookie with neither max-age nor expires gets max-age=1800, so it lasts 30 minutes in
		// the WebView cookie store.
		if (!cookieString2.toLowerCase(Locale.US).contains("max-age=")
				&& !cookieString2.toLowerCase(Locale.US).contains("expires="))
			cookieString2 += "; max-age=" + 1800;
		
		cookieManager.setCookie(cookieUrl, cookieString2);
	}
	
	private int scaleTimeout(int duration)
	{
		// FASTEST takes 10 percent, FASTER half, DEFAULT the same and SLOWER double. So 5000
		// becomes 500, 2500, 5000 or 10000, and any other speed throws an Error.
		ConnectionSpeed waiter = getWaiter();
		switch (waiter)
		{
			case FASTEST:
				return (int)(duration * 0.1d); 
			case FASTER:
				return (int)(duration * 0.5d);
			case DEFAULT:
				return duration;
			case SLOWER:
				return duration * 2;
			default:
				throw new Error("Unknown speed: " + waiter);
		}
	}
	
	@Override
	public void addHeader(final String elementId, String navigateUrl)
	{
		// Clicks an element. The order is: mark the navigation, make sure the WebView and the
		// replay script exist, optionally show the target, click, then wait for the resulting
		// HTML.
		markNavigating();
		
		ensureWebView();
		ensureScriptLoaded();
		delayIfVisible(elementId);
		injectClick(elementId);
		refreshContent();
	}
	
	public void addListener(SessionListener listener)
	{
		listeners.add(listener);
	}
	
	public void clearSession()
	{
		// Scripts and content are dropped at once. The WebView itself is torn down later on the
		// main thread.
		startScript = null;
		initScript = null;
		content = null;
		cachedContent = null;
		postToMainThread(new Runnable() {
			
			@Override
			public void run()
			{
				if (webView != null)
				{
					webView.clearHistory();
					webView.clearFormData();
					// The view is destroyed only when the page is not visible or the view is
					// invisible. The reference is dropped in every case, so the next ensureWebView
					// builds a new one.
					if (!pageVisible || webView.getVisibility() == View.INVISIBLE)
					{
						webView.removeAllViews();
						webView.destroy();
					}
					webView = null;
				}
			}
		});
	}
	
	@Override
	public void close()
	{
		// closed is changed only through setClosed, so close clears the session unless
		// setClosed(true) was called first.
		if (!closed)
			clearSession();
	}

	@Override
	public void fillForm(HtmlForm form) throws IOException
	{
		markNavigating();
		ensureWebView();
		// The form is sent as a URL-encoded POST body. Upload is counted as 400 plus the action
		// length plus the body size, so a 30-character action with a 70-byte body records 500.
		List<NameValuePair> params = toNameValuePairs(form);
		HttpEntity entity = new UrlEncodedFormEntity(params);
		final byte[] postData = EntityUtils.toByteArray(entity);
		final String action = form.getAction();
		
		jobList.addUploaded(400 + action.length() + postData.length, networkType, true);
		// The activity is started before the post is scheduled, so page callbacks that end it
		// always find it started.
		ioNotifier.startActivity("posting to " + action);
		postToMainThread(new Runnable() {
			
			@Override
			public void run()
			{
				webView.postUrl(action, postData);
			}
		});
		// Marked stale so refreshContent waits and fetches the HTML of the result page.
		contentFresh = false;
		refreshContent();
	}
	
	public WebView getWebViewInstance()
	{
		return webView;
	}
	
	@Override
	public List<Cookie2> getCookies()
	{
		cookieStore.load();
		// Returns a new list so callers cannot change the store's snapshot.
		return new ArrayList<>(cookieStore.snapshot());
	}
	
	@Override
	public String getContent()
	{
		// Clears an earlier failure first, so a failure from a previous action does not break this
		// read.
		ioNotifier.clearFailure();
		if (contentFresh)
			return content;
		waitForContent();
		return content;
	}
	
	@Override
	public HtmlDocument getResponse()
	{
		String html = getContent();
		// The HTML is parsed once per retrieval. handleMessage sets cachedContent to null when new
		// source arrives.
		if (cachedContent == null)
			cachedContent = new HtmlDocument(html);
		return cachedContent;
	}
	
	@Override
	public boolean supportsJavaScript()
	{
		return true;
	}
	
	public boolean isClosed()
	{
		return closed;
	}
	
	@Override
	public boolean isRedirected()
	{
		// Returns the page-visible flag, which createWebView also uses to decide zoom and image
		// loading.
		return pageVisible;
	}
	
	@Override
	public List<MacroAction> getMacros()
	{
		return macroActions;
	}
	
	@Override
	public void navigate(String newUrl)
	{
		loadPage(newUrl);
		refreshContent();
	}

	private void refreshContent()
	{
		waitForContent();
	}
	
	@Override
	public void reload()
	{
		// Only a hidden page with an existing WebView is blanked. The about:blank branch in
		// onPageFinished ends this wait.
		if (webView == null)
			return;
		if (pageVisible)
			return;
		
		ioNotifier.startActivity("freeing webview memory");
		postToMainThread(new Runnable() {

			@Override
			public void run()
			{
				webView.loadUrl("about:blank");
			}
		});
		
		try
		{
			ioNotifier.clearFailure();
			// Waits at most 500 ms. Failures are swallowed, and the error is logged only as often
			// as the rate limit allows.
			ioNotifier.waitFor(500);
		}
		catch (Exception e)
		{
			if (RateLimiter.forKey("await freeing", 1, RateLimiter.DEFAULT_LIMIT).check())
				Logger2.logError(2835923L, "await freeing", e);
		}
	}

	@SneakyThrows
	private void waitForContent()
	{
		// First waits, up to a scaled 5 s, for the current load or action to settle. Then it asks
		// the page for its HTML and waits for that reply.
		ioNotifier.waitFor(scaleTimeout(5 * 1000));
		requestHtmlSource();
		ioNotifier.waitFor(0);
	}

	private void setCurrentUrl(String url) throws RedirectException
	{
		// A URL change while not navigating counts as a redirect.
		if (!navigating)
		{
			String previousUrl = this.url;
			if (previousUrl != null && !previousUrl.equals(url))
			{
				if (this.url.replaceAll("/$", "").equals(url.replaceAll("/$", "")))
					return;
				// about:blank is accepted without validation or tracking. Other URLs must pass
				// validateParameter, which may throw RedirectException.
				if (!"about:blank".equalsIgnoreCase(url))
				{
					validateParameter(this.url, url);
					context.trackEvent("redirect", "web", this.url, url);
				}
			}
		}
		this.url = url;
	}
	
	private void createWebView()
	{
		// The WebView is built on the main thread while this thread waits on the latch, so this
		// method is meant for worker threads. On the main thread it logs an error.
		final CountDownLatch latch = new CountDownLatch(1);
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			try
			{
				throw new IllegalStateException("is-main");
			}
			catch (Throwable e)
			{
				Logger2.logError(8925928629837L, "is-main", e);
			}
		}
		final long startTime = System.currentTimeMillis();
		postToMainThread(new Runnable() {
			
			@Override
			@SuppressLint("SetJavaScriptEnabled")
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void run()
			{
				Locale.getDefault();
				try
				{
					if (webView == null)
					{
						
						int width, height;
						try
						{
						    DisplayMetrics metrics = new DisplayMetrics();
						    ((WindowManager)context2.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
						    width = metrics.widthPixels;
						    height = metrics.heightPixels;
						}
						catch (Throwable t)
						{
		                    Logger2.logError(9644594287L, "winsize", t);
		                    width = 512;
		                    height = 1024;
						}
						
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
						// The new view is sized and laid out by hand but left GONE, because it is
						// not shown to the user.
						webView = new WebView(context2);
						webView.setLayoutParams(params);
						webView.layout(0, 0, width, height);
						webView.setVisibility(View.GONE);
					}
					else
						webView.clearHistory();
					// The clients and the JavaScript bridge are installed on both new and reused
					// views.
					webView.setWebViewClient(new PageClient());
					webView.setWebChromeClient(new ChromeClient());
					WebSettings settings = webView.getSettings();
					settings.setJavaScriptEnabled(true);
					webView.addJavascriptInterface(new JsBridge(), "wa203cb");
					
					// Zoom is disabled and images are not loaded unless the page is visible.
					if (!isRedirected())
					{
						settings.setBuiltInZoomControls(false);
						settings.setSupportZoom(false);
					}
					settings.setLoadsImagesAutomatically(isRedirected());
					settings.setSaveFormData(false);
					settings.setPluginState(WebSettings.PluginState.OFF);
					// keepAlive allows normal caching. Otherwise WebView always loads from the
					// network.
					if (keepAlive)
						settings.setCacheMode(WebSettings.LOAD_DEFAULT);
					else
						settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
					WebViewHelper.applySettings(settings);
					// charset, when set, is used as the user-agent string, and overview mode is
					// applied with it.
					if (charset != null)
					{
						settings.setUserAgentString(charset);
						WebViewHelper.applyOverviewMode(settings);
					}
					WebViewHelper.setViewportMode(settings, webView, followRedirects);
					// userAgent is passed to setAcceptLanguage.
					if (userAgent != null)
						WebViewHelper.setAcceptLanguage(settings, userAgent);
					applyCookies();
				}
				catch (Exception e)
				{
					Logger2.logError(6397897363690L, "setting up webview", e);
				}
				finally
				{
					// Runs even when setup threw, so the waiting thread is released at once
					// instead of after the full minute. The creation time is recorded as well.
					webViewReady = true;
					final long duration = System.currentTimeMillis() - startTime;
					Logger2.getInstance().putInt("wv_creation_time", (int)duration);
					latch.countDown();
				}
			}


		});
		try
		{
			// If the main thread does not finish within 60 s, a RuntimeException is thrown. After
			// success the thread pauses a further second before continuing.
			boolean awaitSuccessful = latch.await(1 * 60L, TimeUnit.SECONDS);
			if (!awaitSuccessful)
				throw new RuntimeException("webview could not be created");
			Thread.sleep(1000L);
		}
		catch (InterruptedException ignored)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void injectClick(final String elementId)
	{
		postToMainThread(new Runnable() {
			
			@Override
			public void run()
			{
				// Opening windows from script is allowed only for the duration of the click. The
				// callback ends the activity and switches the permission off again.
				final WebSettings settings = webView.getSettings();
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				evaluateJs("wcc_klicke_element(\"" + TextUtils2.normalizeText(elementId) + "\")", new ValueCallback<String>() {
					
					@Override
					public void onReceiveValue(String value)
					{
						ioNotifier.endActivity();
						settings.setJavaScriptCanOpenWindowsAutomatically(false);
					}
				});
				
			}
		});
		
	}

	private void injectReplayScript()
	{
		// With evaluateJavascript the start script is evaluated directly. Otherwise the page is
		// told to load a script file by adding a script tag.
		evaluate(useEvaluateJs ? startScript :
			"(function() { " +
			"var e=document.createElement('script');" +
			"e.type='text/javascript';" +
			"e.src='http://localhost:2353/webviewReplay83669296.js'; e.async=false;" +
			"document.getElementsByTagName('head').item(0).appendChild(e);" +
			"})()");
	}

	@SneakyThrows
	private void loadJavascript()
	{
		// The activity starts before the script is injected, so the "script-is-ready" message
		// cannot arrive before there is a wait to end. A timeout becomes a RuntimeException.
		scriptNotifier.startActivity("loading javascript");
		injectReplayScript();
		try
		{
			scriptNotifier.waitFor(0);
		}
		catch (InterruptedException ignored)
		{
			Thread.currentThread().interrupt();
		}
		catch (TimeoutException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	private void loadPage(final String newUrl)
	{
		markNavigating();
		// Upload is counted as 400 plus the URL length. The activity starts before the load is
		// posted so page callbacks can end it.
		jobList.addUploaded(400 + newUrl.length(), networkType, true);
		ensureWebView();
		ioNotifier.startActivity("loading page " + newUrl);
		postToMainThread(new Runnable() {
			
			@Override
			public void run()
			{
				loadUrlDirect(newUrl);
			}
		});
	}
	
	private void loadUrlDirect(String newUrl)
	{
		webView.loadUrl(newUrl);
	}
	
	private void postToMainThread(Runnable runnable)
	{
		// Each call creates a Handler on the main looper. Runnables posted this way run on the
		// main thread in the order they were posted.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private void requestHtmlSource()
	{
		// The init script is made sure to have run first. The HTML itself returns later as a
		// source message through handleMessage.
		runInitialScript();
		ioNotifier.startActivity("getting source code of the page "
				+ this.url);
		evaluate("retrieveHtmlSource();");
	}
	
	private void scrollTo(String message)
	{
		try
		{
			// A message such as "scrollto 10.5 200" skips its first word and reads x=10.5 and
			// y=200. The US locale makes a dot the decimal separator. Parse errors are logged and
			// no scroll happens.
			Scanner scanner = new Scanner(message);
			scanner.useLocale(Locale.US);
			scanner.next();
			double x = scanner.nextDouble();
			double y = scanner.nextDouble();
			scanner.close();
			WebViewHelper.scrollToPoint(webView, x, y);
		}
		catch (Exception e)
		{
			Logger2.logError(95710217131L, "scrolling", e);
		}
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}
	
	@Override
	public void setHeaders(String formId, String formName, Map<String, String> headers)
	{
		markNavigating();
		ensureScriptLoaded();
		delayIfVisible(formId);
		// Each string placed inside the JavaScript call is passed through
		// TextUtils2.normalizeText.
		final String newValue = encodeForm(headers);
		ioNotifier.startActivity("changing input of form " + formName);
		// The generation is read after startActivity, so scheduleAck waits on this action's
		// generation.
		final int waitCounter = ioNotifier.getGeneration();
		ValueCallback<String> callback = new ValueCallback<String>() {
			
			@Override
			public void onReceiveValue(String value)
			{
				ioNotifier.endActivity();
			}
		};
		evaluateOnUi("wcc_change_input(\"" + TextUtils2.normalizeText(formId) + "\", \"" +
				TextUtils2.normalizeText(formName) + "\", \"" + TextUtils2.normalizeText(newValue) + "\")", callback);
		scheduleAck(waitCounter);
	}

	@SneakyThrows
	private void scheduleAck(final int waitCounter)
	{
		// don't wait forever
		String newWaiter = String.valueOf((int)(Math.random() * Integer.MAX_VALUE));
		ActivityWaiter<IOException>.WaitToken waitToken = ioNotifier.new WaitToken(newWaiter, Thread.currentThread(), scaleTimeout(500), waitCounter);
		evaluate("wcc_203cb('done: " + newWaiter + "')");
		ioNotifier.waitWithToken(scaleTimeout(3 * 1000), waitToken);
		
	}

	@Override
	public void setCookie(final String elementId, String formData)
	{
		markNavigating();
		ensureScriptLoaded();
		// Clicks an element with extra data. A "phase" parameter without bit 8 skips the visible
		// delay: phase=12 keeps it (12 & 8 = 8) and phase=4 skips it. Parse errors are logged and
		// leave the delay on.
		boolean ajax = true;
		try
		{
			for (NameValuePair nvp : TextUtils2.parseQueryParams(formData))
				if (nvp.getName().equals("phase"))
				{
					int number = Integer.parseInt(nvp.getValue());
					if ((number & 8) == 0)
						ajax = false;
				}
		}
		catch (Exception e)
		{
			Logger2.logError(5707695228L, "phases", e);
		}
		if (ajax)
			delayIfVisible(elementId);
		final String newValue = encodeQuery(formData);
		ioNotifier.startActivity("clicking on element " + elementId);
		final int waitCounter = ioNotifier.getGeneration();
		postToMainThread(new Runnable() {
			
			@Override
			public void run()
			{
				final WebSettings settings = webView.getSettings();
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				ValueCallback<String> callback = new ValueCallback<String>() {
					
					@Override
					public void onReceiveValue(String value)
					{
						ioNotifier.endActivity();
						settings.setJavaScriptCanOpenWindowsAutomatically(false);
					}
				};
				evaluateJs("wcc_klicke_element(\"" + TextUtils2.normalizeText(elementId)
					+ "\", \"" + TextUtils2.normalizeText(newValue) + "\")", callback);
			}
		});
		// Marked stale so the next getContent fetches the HTML again after the click.
		contentFresh = false;
		scheduleAck(waitCounter);
	}
	
	public void setPageVisible(boolean pageVisible)
	{
		// Affects visible delays and reload at once. Zoom and image settings follow it only when
		// the WebView is next configured.
		this.pageVisible = pageVisible;
	}
	
	@Override
	public void setReferer(String xpath)
	{
		ensureScriptLoaded();
		evaluate("wcc_markiere_element(\"" + TextUtils2.normalizeText(xpath) + "\")");
	}
	
	@Override
	public void setTimeout(int timeout)
	{
		super.setTimeout(timeout);
		// The new timeout goes to both waiters and replaces scriptNotifier's 30 s default.
		ioNotifier.setTimeout(timeout);
		scriptNotifier.setTimeout(timeout);
	}
}
