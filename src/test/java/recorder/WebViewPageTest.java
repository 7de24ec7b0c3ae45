package recorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.AppContext;
import app.db.FilterDatabase;
import app.db.JobDatabase;
import app.db.LogStore;
import app.db.MacroStore;
import app.db.VersionStore;
import app.html.ConnectionSpeed;
import app.html.UrlChecks;
import app.html.WebSession;
import app.jobs.PageChecker;
import app.keystore.KeyStoreImpl;
import app.store.FilePageCache;
import me.weltevo.jobs.Job;
import me.weltevo.jobs.JobManager;

/**
 * A tracker that needs a real browser is checked in a WebViewPage. Robolectric's WebView loads no
 * page and runs no script, so the test plays the page: it reports the load to the WebViewClient
 * and answers retrieveHtmlSource() through the page's bridge object, as the antw script does.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPageTest {

	private static final String SOURCE = "<html><head><title>Shop</title></head><body><div id=\"main\">Price 12</div></body></html>";

	@Test
	public void checkTakesThePageSourceFromTheBridge() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		new JobDatabase(db).createTable();
		new VersionStore(db).createTable();
		new MacroStore(db, null).createTable();
		new LogStore(db).createTable();
		new FilterDatabase(db).createTable();
		FilePageCache pageCache = new FilePageCache(Files.createTempDirectory("pages").toFile());
		JobManager manager = new JobManager(new JobDatabase(db), new LogStore(db), new VersionStore(db),
				new MacroStore(db, new KeyStoreImpl(new File(RuntimeEnvironment.getApplication().getFilesDir(), "safe"))),
				new FilterDatabase(db), pageCache);
		Job job = new Job(-1, "http://127.0.0.1:9/shop", null);
		job.setGuid(UUID.randomUUID());
		job.setLastCheckResult(Job.CheckResult.New);
		job.setRealWebBrowser(true);
		job.setSpeedMode(ConnectionSpeed.FASTEST);
		manager.addJob(job, null, null, null);

		WebSessionFactory factory = new WebSessionFactory(RuntimeEnvironment.getApplication());
		factory.setCacheEnabled(job.getRealWebBrowser());
		factory.setWebView(null);
		AppContext context = new AppContext(new LogStore(db), job, record -> String.valueOf(record));
		WebSession session = factory.createSession(context);
		assertTrue(session instanceof WebViewPage);
		WebViewPage page = (WebViewPage) session;

		AtomicReference<PageChecker> checker = new AtomicReference<>();
		Thread check = new Thread(() -> checker.set(manager.startJob(session, job, null, null, context)));
		check.start();
		String loaded = null;
		boolean answered = false;
		long deadline = System.currentTimeMillis() + 60000;
		while (check.isAlive() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			WebView webView = page.getWebViewInstance();
			if (webView != null) {
				ShadowWebView shadow = shadowOf(webView);
				WebViewClient client = shadow.getWebViewClient();
				String url = shadow.getLastLoadedUrl();
				if (url != null && !url.equals(loaded)) {
					loaded = url;
					if (!"about:blank".equals(url)) {
						client.onPageStarted(webView, url, null);
					}
					client.onPageFinished(webView, url);
				}
				if (!answered && "retrieveHtmlSource();".equals(shadow.getLastEvaluatedJavascript())) {
					answered = true;
					Object bridge = shadow.getJavascriptInterface("wa203cb");
					Method message = bridge.getClass().getMethod("message", String.class);
					message.setAccessible(true);
					message.invoke(bridge, "source8262913567: " + SOURCE);
				}
			}
			Thread.sleep(10);
		}
		check.join(1000);

		assertTrue(answered);
		assertTrue(checker.get() instanceof PageChecker);
		assertFalse(job.getLastCheckResult().getError());
		assertTrue(pageCache.get(String.valueOf(job.getId())).contains("Price 12"));
		// The page's client lets a link through when its scheme is http, even where java.net.URL
		// can't read the rest of it.
		UrlChecks.checkHttpUrl("http://127.0.0.1:9a/shop");
	}
}
