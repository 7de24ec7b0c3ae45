package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.AppContext;
import app.html.ConnectivityChecker;
import app.html.CredentialStore;
import app.html.ReplayHttpClient;
import app.logs.LogRecord;
import app.logs.LogStore2;
import app.store.JobListener;
import me.weltevo.jobs.Job;
import me.weltevo.jobs.Job.CheckResult;
import me.weltevo.jobs.JobManager;
import app.store.Snapshot;

/**
 * Checks of pages served on loopback, run the way JobManager.startJob runs a check.
 */
@RunWith(RobolectricTestRunner.class)
public class PageCheckerTest {
	HttpServer server;
	/** The connectivity reference, which the checker asks on port 80. */
	HttpServer reference;
	String base;
	final Map<String, String> pages = new HashMap<>();
	final List<Snapshot> versions = new ArrayList<>();

	@Before
	public void startServers() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		reference = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		reference.createContext("/ip", ex -> reply(ex, 200, "127.0.0.1"));
		reference.start();
	}

	@After
	public void stopServers() {
		server.stop(0);
		reference.stop(0);
	}

	void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/moved")) {
			ex.getResponseHeaders().set("Location", "http://localhost:" + server.getAddress().getPort() + "/page");
			reply(ex, 302, "");
		} else if (path.equals("/private")) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(auth)) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"members\"");
				reply(ex, 401, "<html><body><div id=w>locked</div></body></html>");
			} else {
				reply(ex, 200, pages.get("/page"));
			}
		} else if (pages.containsKey(path)) {
			reply(ex, 200, pages.get(path));
		} else {
			reply(ex, 404, "not here");
		}
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String page(String watched) {
		return "<html><head><title>Shop</title></head><body><div id=nav>Home</div>"
				+ "<div id=w><p>" + watched + "</p></div></body></html>";
	}

	Job job(String path) {
		return new Job(7, base + path, "#w");
	}

	/** The session, log, store and network monitor as the service hands them to startJob. */
	PageChecker check(Job job, CredentialStore credentials) {
		AppContext log = new AppContext(new MemoryLog(), job, r -> r.getMsg());
		ReplayHttpClient session = new ReplayHttpClient(log);
		if (credentials != null) session.setSelector(credentials);
		PageChecker checker = new PageChecker(session, job, log, new MemoryVersions(), Collections.emptyList(), null, new NoProgress());
		checker.setExecEnv(null);
		checker.setNetworkMonitor(new ConnectivityChecker("[{\"url\":\"127.0.0.1/ip\",\"body\":\"IP\"}]"));
		checker.setConnectionType(JobManager.ConnectionType.WIFI);
		checker.run();
		return checker;
	}

	@Test
	public void firstCheckStoresSelectedTextThenSeesNoChange() {
		pages.put("/page", page("Price 20 EUR"));
		Job job = job("/page");
		PageChecker first = check(job, null);
		assertEquals(CheckResult.ContentChanged, first.getResult().getCheckResult());
		assertEquals(1, versions.size());
		assertEquals("Price 20 EUR", versions.get(0).getText());

		PageChecker second = check(job, null);
		assertEquals(CheckResult.ContentUnchanged, second.getResult().getCheckResult());
		assertEquals(1, versions.size());
	}

	@Test
	public void linesThatDifferOnlyInIgnoredWaysSeeNoChange() {
		pages.put("/page", page("Banana 2<br>apple 1<br>Tea time<br>Tea!"));
		Job job = job("/page");
		job.setIgnoreLinesOrder(true);
		job.setCaseInsensitive(true);
		job.setIgnoreOtherNumbers(true);
		job.setIgnoreWhitespace(true);
		check(job, null);
		pages.put("/page", page("banana 3<br>Apple 10<br>Teatime<br>Tea!"));
		assertEquals(CheckResult.ContentUnchanged, check(job, null).getResult().getCheckResult());
	}

	@Test
	public void changedPageGivesInsertedAndDeletedText() {
		pages.put("/page", page("Price 20 EUR"));
		Job job = job("/page");
		check(job, null);
		pages.put("/page", page("Price 25 EUR"));
		PageChecker second = check(job, null);
		assertEquals(CheckResult.ContentChanged, second.getResult().getCheckResult());
		DiffJobResult result = second.getHistory();
		assertEquals("25", result.getDiff().getInsertedText(" ", 10).trim());
		assertEquals("20", result.getDiff().getDeletedText(" ", 10).trim());
		assertEquals(2, versions.size());
	}

	@Test
	public void rulesOnNumbersAndWordsFailTheChange() {
		pages.put("/page", page("Price 20 EUR"));
		Job job = job("/page");
		check(job, null);
		pages.put("/page", page("Price 120 EUR"));
		job.setNumberMatching("{\"from\":10,\"to\":100}");
		assertEquals(CheckResult.RulesUnfulfilled, check(job, null).getResult().getCheckResult());

		job.setNumberMatching(null);
		job.setWhitelist("sale");
		pages.put("/page", page("Price 130 EUR"));
		assertEquals(CheckResult.RulesUnfulfilled, check(job, null).getResult().getCheckResult());
	}

	@Test
	public void redirectToAnotherDomainIsRefusedUnlessAllowed() {
		pages.put("/page", page("Price 20 EUR"));
		Job job = job("/moved");
		assertEquals(CheckResult.PageUnreachable, check(job, null).getResult().getCheckResult());
		assertTrue(versions.isEmpty());

		job.setIgnoreUnknownRedirects(true);
		assertEquals(CheckResult.ContentChanged, check(job, null).getResult().getCheckResult());
	}

	@Test
	public void httpAuthUsesStoredCredentials() {
		pages.put("/page", page("Members 5"));
		CredentialStore credentials = new CredentialStore();
		credentials.add("ann", "secret", "127.0.0.1:" + server.getAddress().getPort(), "members");
		check(job("/private"), credentials);
		assertEquals("Members 5", versions.get(0).getText());
	}

	@Test
	public void missingPageAndUnreachableHostGiveTheirErrors() throws IOException {
		assertEquals(CheckResult.ServerError, check(job("/gone"), null).getResult().getCheckResult());

		int port;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		Job job = new Job(8, "http://127.0.0.1:" + port + "/page", "#w");
		assertEquals(CheckResult.PageUnreachable, check(job, null).getResult().getCheckResult());
	}

	class MemoryVersions implements JobListener {
		public Snapshot loadLatestForJob(int jobId) {
			return versions.isEmpty() ? null : versions.get(versions.size() - 1);
		}

		public void saveVersion(Job job, Snapshot version) {
			versions.add(version);
		}

		public Snapshot loadVersion(int versionId) {
			return null;
		}

		public List<Integer> listVersionIds(int jobId) { throw new UnsupportedOperationException(); }
		public int deleteBefore(int jobId, long time) { throw new UnsupportedOperationException(); }
		public int deleteOldVersions(int days, Collection<Job> retain) { throw new UnsupportedOperationException(); }
		public void deleteForJob(int jobId) { throw new UnsupportedOperationException(); }
		public void deleteVersion(long versionId) { throw new UnsupportedOperationException(); }
		public Snapshot loadPreviousVersion(int versionId) { throw new UnsupportedOperationException(); }
		public boolean hasVersions(int versionId) { throw new UnsupportedOperationException(); }
		public int countNewer(int versionId) { throw new UnsupportedOperationException(); }
		public void insertVersion(Job job, Snapshot version) { throw new UnsupportedOperationException(); }
		public void setFlag(long versionId, boolean protect) { throw new UnsupportedOperationException(); }
	}

	static class MemoryLog implements LogStore2 {
		final List<LogRecord> records = new ArrayList<>();
		public boolean isDebugEnabled() { return false; }
		public List<Integer> listBatches(int jobId) { return Collections.singletonList(0); }
		public List<LogRecord> loadEntries(int jobId, int batchId) { return records; }
		public int nextBatch(int jobId) { return 0; }
		public void deleteEntry(int jobId, int batchId) { records.clear(); }
		public void insert(LogRecord entry) { records.add(entry); }
	}

	static class NoProgress implements DiffListener {
		public void onInserted(String text) {}
		public void onDeleted(String text) {}
		public void onRangeChanged(double score, double percentage) {}
	}
}
