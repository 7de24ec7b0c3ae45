package me.weltevo.exe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.AppContext;
import app.db.FilterDatabase;
import app.db.JobDatabase;
import app.db.LogStore;
import app.db.MacroStore;
import app.db.VersionStore;
import app.keystore.KeyStoreImpl;
import app.html.WebSession;
import app.store.FilePageCache;
import me.weltevo.jobs.Job;
import me.weltevo.jobs.JobManager;
import me.weltevo.macros.MacroAction;
import recorder.WebSessionFactory;

/**
 * Recorded steps replayed before a check, against a server of the test's own on 127.0.0.1, with the
 * session, stores and calls that JobManager.startJob uses.
 */
@RunWith(RobolectricTestRunner.class)
public class MacroExecutorTest {

	private HttpServer server;
	private String base;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private SQLiteDatabase db;
	private FilePageCache pageCache;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		db = SQLiteDatabase.create(null);
		new JobDatabase(db).createTable();
		new VersionStore(db).createTable();
		new MacroStore(db, null).createTable();
		new LogStore(db).createTable();
		new FilterDatabase(db).createTable();
		pageCache = new FilePageCache(Files.createTempDirectory("pages").toFile());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(exchange.getRequestMethod() + " " + path);
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String page;
		int status = 200;
		switch (path) {
		case "/login":
			page = "<form id=\"login\" action=\"/session\" method=\"post\"><input name=\"user\">"
					+ "<input type=\"password\" name=\"pw\"><input type=\"submit\" name=\"go\" value=\"Sign in\"></form>";
			break;
		case "/session":
			if (body.contains("user=bob") && body.contains("pw=secret")) {
				exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
				page = "<p>Welcome</p>";
			} else {
				page = "<p>Wrong password</p>";
			}
			break;
		case "/watched":
			if (cookie != null && cookie.contains("sid=abc")) {
				page = "<div id=\"main\">Balance: 42</div>";
			} else {
				status = 403;
				page = "<p>Please log in</p>";
			}
			break;
		case "/start":
			page = "<ul id=\"nav\"><li><a href=\"/news\">News</a></li><li><a href=\"/archive\">Archive</a></li>"
					+ "<li><a href=\"/report-2024\">Weekly report</a></li></ul>";
			break;
		case "/report-2024":
			page = "<div id=\"main\">Report of this week</div>";
			break;
		default:
			page = "<p>Page " + path + "</p>";
		}
		byte[] bytes = ("<html><head><title>t</title></head><body>" + page + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private MacroAction step(MacroAction.Type type, String css, String target, String data, String origin) {
		MacroAction action = new MacroAction(type, base + target);
		action.setCss(css);
		action.setData(data);
		action.setOriginUrl(origin == null ? null : base + origin);
		action.setSamePage(type.isDefaultSamePage());
		return action;
	}

	private MacroAction address(String path) {
		return new MacroAction(MacroAction.Type.Address, base + path);
	}

	private MacroAction login() {
		return step(MacroAction.Type.Login, "form#login", "/session", "user=bob&pw=secret&go=Sign+in", "/login");
	}

	/**
	 * Adds a tracker (plain HTTP, no WebView) with its recorded steps and checks it through
	 * JobManager.startJob, in a session from the factory CheckerService.runJob uses.
	 */
	private Job check(String address, int flags, MacroAction... macros) {
		Job job = new Job(-1, base + address, null);
		job.setGuid(UUID.randomUUID());
		job.setLastCheckResult(Job.CheckResult.New);
		job.setRealWebBrowser(false);
		job.setFlags(flags);
		JobManager manager = new JobManager(new JobDatabase(db), new LogStore(db), new VersionStore(db),
				new MacroStore(db, new KeyStoreImpl(new File(RuntimeEnvironment.getApplication().getFilesDir(), "safe"))),
				new FilterDatabase(db), pageCache);
		manager.addJob(job, null, new ArrayList<>(Arrays.asList(macros)), null);

		WebSessionFactory factory = new WebSessionFactory(RuntimeEnvironment.getApplication());
		factory.setCacheEnabled(job.getRealWebBrowser());
		factory.setWebView(null);
		AppContext context = new AppContext(new LogStore(db), job, record -> String.valueOf(record));
		WebSession session = factory.createSession(context);
		assertTrue(manager.startJob(session, job, null, null, context) instanceof MacroExecutor);
		return job;
	}

	@Test
	public void recordedLoginIsReplayedBeforeTheWatchedPage() {
		Job job = check("/watched", 0, address("/login"), login(), address("/watched"));

		assertFalse(job.getLastCheckResult().getError());
		assertEquals(Arrays.asList("GET /login", "POST /session", "GET /watched"), requests);
		assertTrue(pageCache.get(String.valueOf(job.getId())).contains("Balance: 42"));
	}

	@Test
	public void loginOnlyModeKeepsTheStepsThatLeadToTheLogin() {
		Job job = check("/watched", 2, address("/home"),
				step(MacroAction.Type.Link, "a", "/login", "Sign in", "/home"),
				login(),
				step(MacroAction.Type.Link, "a", "/other", "Other", "/session"),
				address("/watched"));

		assertFalse(job.getLastCheckResult().getError());
		assertFalse(requests.contains("GET /home"));
		assertFalse(requests.contains("GET /other"));
		assertEquals(Arrays.asList("POST /session", "GET /watched"), requests.subList(requests.size() - 2, requests.size()));
		assertTrue(pageCache.get(String.valueOf(job.getId())).contains("Balance: 42"));
	}

	@Test
	public void recordedLinkFollowsItsBestTitleMatchWhenItsUrlChanged() {
		Job job = check("/report-2023", 0, address("/start"),
				step(MacroAction.Type.Link, "ul#nav > li:eq(1) > a", "/report-2023", "Weekly report", "/start"));

		assertFalse(job.getLastCheckResult().getError());
		assertEquals(Arrays.asList("GET /start", "GET /report-2024"), requests);
		assertTrue(pageCache.get(String.valueOf(job.getId())).contains("Report of this week"));
	}
}
