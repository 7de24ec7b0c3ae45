/*
 * Decides whether the network reaches the internet, sits behind a login portal or is offline, by
 * sending plain HTTP/1.0 requests over raw sockets to reference URLs and judging the status line,
 * headers and start of the body. The shared instance reads the references from configuration and
 * falls back to the built-in JSON list. checkIfDue runs runCheck when isCheckDue finds the backoff
 * interval passed or the network changed. runCheck takes the next reference round-robin, lets
 * probeReference set state and loginUrl, then updates the failure counts that lengthen the
 * interval. getFailureReason mostly reports from that cached state.
 */
package app.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.weltevo.jobs.JobManager;

import app.util.AppConfig;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.TextUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class ConnectivityChecker {
	/**
	 * ONLINE means a reference answered as expected; ONLINE_ASSUMED a plain 200 without portal
	 * signs, or no references at all; WIFI_CHECK_IN a redirect or login page; OFFLINE any other
	 * status or a failed request.
	 */
	public static enum ConnectivityState {
		ONLINE, ONLINE_ASSUMED, WIFI_CHECK_IN, OFFLINE
	};
	
	/** Default checks json in case the list in the config is unparsable. */
	public static String DEFAULT_CHECKS_JSON = "["
		// - Google connectivity check
		+ "{\"url\":\"www.google.com/generate_204\",\"status\":\"204 \",\"body\":\"\"},"
		// - simple pure-text ip services
		+ "{\"url\":\"checkip.amazonaws.com\",\"body\":\"IP\"},"
		+ "{\"url\":\"wgetip.com\",\"body\":\"IP\"},"
		// - captive portal success pages
		+ "{\"url\":\"captive.apple.com/hotspot-detect.html\",\"body\":\".*<BODY>Success</BODY>.*\"},"
		+ "{\"url\":\"detectportal.firefox.com/success.txt\",\"body\":\"success\"},"
		// - further ip services
		+ "{\"url\":\"wgetip.com\",\"body\":\"IP\"},"
		+ "{\"url\":\"ipinfo.io/ip\",\"body\":\"IP\"},"
		+ "{\"url\":\"whatismyip.akamai.com\",\"body\":\"IP\"}"
		+ "]";
	
	/**
	 * One probe target: url is host, optional :port and optional path, with no scheme; status is
	 * text the status line must contain, null meaning 200 OK; body is IP or a regex for the
	 * trimmed body; failCount counts checks of it that did not end ONLINE.
	 */
	public static class CheckReference {
		public final String url;
		public final String status;
		public final String body;
		public int failCount;

		public CheckReference(String url, String status, String body) {
			this.url = url;
			this.status = status;
			this.body = body;
		}

		@Override
		public String toString() {
			return "[" + url + " failed " + failCount + "]";
		}
		
		/**
		 * Entries without a url, or with neither status nor body, are dropped silently; malformed
		 * JSON or a non-object entry throws JSONException.
		 */
		public static List<CheckReference> parseRefs(String string_list) throws JSONException {
			List<CheckReference> out = null;
			JSONArray refs = new JSONArray(string_list);
			out = new ArrayList<>(refs.length());
			for (int i = 0; i < refs.length(); i++) {
				JSONObject ref = refs.getJSONObject(i);
				String url = ref.optString("url", null);
				String status = ref.optString("status", null);
				String body = ref.optString("body", null);
				if (url != null && (status != null || body != null)) {
					out.add(new CheckReference(url, status, body));
				}
			}
			return out;
		}
	}

	public static volatile ConnectivityChecker instance;

	public static final Object LOCK = new Object();
	public static final Pattern META_REFRESH_PATTERN = Pattern.compile("<META\\s+http-equiv=([\"'])refresh([\"'])", Pattern.CASE_INSENSITIVE);
	/**
	 * Needs a preceding newline, so only header lines match, and a one-digit delay, as in Refresh:
	 * 0; url=...
	 */
	public static final Pattern REFRESH_HEADER_PATTERN = Pattern.compile("\\nRefresh: \\d;\\s*url=", Pattern.CASE_INSENSITIVE);
	public static final Pattern DATE_HEADER_PATTERN = Pattern.compile("^Date: (.+)$", Pattern.MULTILINE);
	public Throwable lastError;
	public List<CheckReference> refs;
	public int nextIndex;
	/**
	 * Portal address from a Location header or the caller's URL; runCheck clears it whenever the
	 * result is not WIFI_CHECK_IN.
	 */
	public String loginUrl;
	public volatile ConnectivityState state;
	/**
	 * Consecutive checks that ended neither ONLINE nor ONLINE_ASSUMED; reset by a success or a
	 * network change.
	 */
	public int failures;
	public CheckReference lastRef;
	public long lastCheckTime;
	public volatile JobManager.ConnectionType networkState;
	public volatile int networkGeneration;  // inc'd when networkState changes
	/**
	 * Starts at -1 while networkGeneration starts at 0, so the first isCheckDue call is always
	 * due.
	 */
	public int checkedGeneration = -1;

	public ConnectivityChecker(String confValue) {
		try {
			refs = CheckReference.parseRefs(confValue);
		} catch (JSONException ex) {
			Logger2.logError(20210105l, "captive-refs", ex);
			try {
				refs = CheckReference.parseRefs(DEFAULT_CHECKS_JSON);
			} catch (JSONException ex2) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Counts CR LF runs: four in a row (a blank line) arm linesOfWhitespace, and after that the
	 * next CR LF returns true. So a status line, CR LF CR LF, then ok CR LF completes only at that
	 * last LF, including the first body line; a body without CR LF is read to end of stream. A CR
	 * or LF out of order resets the run.
	 */
	public static boolean endsHeaders(byte[] bytes) {
		int linesOfContent = 0;
		int linesOfWhitespace = 0;
		for (int i = 0; i < bytes.length; i++) {
			if ((bytes[i] == '\r' && linesOfContent % 2 == 0) ||
					(bytes[i] == '\n' && linesOfContent % 2 == 1)) {
				linesOfContent++;
			} else {
				linesOfContent = 0;
			}
			if (linesOfWhitespace != 0 && linesOfContent >= 2) {
				return true;
			}
			if (linesOfContent >= 4) {
				linesOfContent = 0;
				linesOfWhitespace = 1;
			}
		}
		return false;
	}

	/**
	 * Double-checked creation: the second read under the class lock keeps two threads from each
	 * building a checker.
	 */
	public static ConnectivityChecker getInstance() {
		ConnectivityChecker ci = instance;
		if (ci != null) return ci;
		synchronized (ConnectivityChecker.class) {
			ci = instance;
			if (ci != null) return ci;
			return instance = new ConnectivityChecker(AppConfig.getString("captive_portal_checks"));
		}
	}

	public static boolean isHttp200(String headers) {
		return statusLineContains("200 OK", headers);
	}

	/**
	 * Only text before the first newline counts, so "204 " matches HTTP/1.1 204 No Content; a
	 * response with no newline, such as an empty one, gives false.
	 */
	public static boolean statusLineContains(String status, String headers) {
		int p1 = headers.indexOf('\n');
		if (p1 < 0) return false;
		return headers.substring(0, p1).contains(status);
	}
	
	/**
	 * Reads one byte per call, copying into a grown array each time, until endsHeaders says stop
	 * or the stream ends. An IOException, including the read timeout, just ends reading and
	 * returns what arrived.
	 */
	public static String readHeaders(InputStream in) {
		byte[] headers = new byte[0];
		byte[] newHeaders;
		byte[] buf = new byte[1];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				newHeaders = new byte[headers.length + n];
				System.arraycopy(headers, 0, newHeaders, 0, headers.length);
				System.arraycopy(buf, 0, newHeaders, headers.length, n);
				headers = newHeaders;
				if (endsHeaders(headers)) {
					break;
				}
			}
		} catch (IOException ex) {
			// ignore
		}
		// convert
		return new String(headers, Charset.defaultCharset());
	}

	// Low-level check method
	public final void runCheck(String checkSource) {
		// Without references nothing can be probed; failures and checkedGeneration are left
		// untouched.
		if (refs.isEmpty()) {
			lastCheckTime = System.currentTimeMillis();
			state = ConnectivityState.ONLINE_ASSUMED;
			return;
		}

		int index = nextIndex++ % refs.size();
		CheckReference ref = refs.get(index);

		probeReference(ref, checkSource);

		lastCheckTime = System.currentTimeMillis();
		checkedGeneration = networkGeneration;
		loginUrl = state != ConnectivityState.WIFI_CHECK_IN ? null : loginUrl;
		failures = isOnline() ? 0 : failures + 1;
		// ONLINE_ASSUMED still counts against the reference, even though it reset failures above.
		if (state != ConnectivityState.ONLINE) {
			recordFailure(ref);
		}
	}

	/**
	 * The second test under LOCK stops threads that waited from repeating a check just made; the
	 * argument becomes loginUrl on a detected page redirect.
	 */
	public void checkIfDue(String confirmEmblemUrl) {
		if (!isCheckDue()) return;
		synchronized (LOCK) {
			// check again in case another thread made the check
			if (!isCheckDue()) return;
			runCheck(confirmEmblemUrl);
		}
	}

	/**
	 * Queries the reference URL over a raw socket and updates the connectivity state.
	 */
	public final boolean probeReference(CheckReference ref, String origUrl) {
		// Returns true only after setting ONLINE or ONLINE_ASSUMED; every other path leaves
		// WIFI_CHECK_IN or OFFLINE.
		this.lastRef = ref;
		String domain;
		String path = "/";
		// E.g. captive.apple.com/hotspot-detect.html splits into that host and
		// /hotspot-detect.html; a bare host such as wgetip.com keeps path /.
		int i = ref.url.indexOf("/");
		if (i == -1) { // simple domain, no / appended
			domain = ref.url;
		} else {
			domain = ref.url.substring(0, i);
			path = ref.url.substring(i);
		}
		Socket socket = null;
		try {
			// A reference may name its port ("host:port/path"); plain domains use port 80.
			int colon = domain.lastIndexOf(':');
			InetSocketAddress addr = colon == -1 ? new InetSocketAddress(domain, 80)
					: new InetSocketAddress(domain.substring(0, colon), Integer.parseInt(domain.substring(colon + 1)));
			// Connection: close makes the server end the stream after replying, so readHeaders
			// reaches end of stream; Host carries any :port as written.
			byte[] request = ("GET " + path + " HTTP/1.0" + "\r\n" +
			                  "Host: " + domain + "\r\n" +
					"Connection: close" + "\r\n" +
					"\r\n").getBytes();
			try (Socket sock = new Socket()) {
				socket = sock;
				// read timeout of 10 seconds
				socket.setSoTimeout(10000);
				socket.connect(addr, 10000); // connect step has separate timeout
				OutputStream out = socket.getOutputStream();
				InputStream in = socket.getInputStream();

				// get time immediately before sending
				long reqTime = System.currentTimeMillis();
				out.write(request);
				out.flush();

				String response = readHeaders(in);
				// get time immediately after receiving
				long respTime = System.currentTimeMillis();
				// assume the transmission takes most of this time
				reqTime += (respTime - reqTime) / 2;

				// response code and headers
				int p = response.indexOf("\r\n\r\n");
				// Splits at the first blank line into headers (stripped) and body; without a blank
				// line both hold the whole text.
				String stripped = response;
				if (p != -1) {
					stripped = response.substring(0, p);
					response = response.substring(p + "\r\n\r\n".length());
				}
				if ((ref.status != null && statusLineContains(ref.status, stripped)) ||
						(ref.status == null && isHttp200(stripped))) {
					// response payload
					response = TextUtils2.joinLines(response).trim();

					if (ref.body != null) {
						// The trimmed, line-joined body must be a bare IPv4 or IPv6 literal.
						if (ref.body.equals("IP")) {
							if (InetAddressUtils.isIPv4Address(response) ||
									InetAddressUtils.isIPv6Address(response)) {
								state = ConnectivityState.ONLINE;
								checkDate(reqTime, stripped);
								return true;
							}
						} else {
							// The regex must match the whole text, not part of it; an invalid
							// pattern throws and ends as OFFLINE below.
							if (Pattern.compile(ref.body).matcher(response).matches()) {
								state = ConnectivityState.ONLINE;
								checkDate(reqTime, stripped);
								return true;
							}
						}
					}
				}
				// A 200 that missed the expected answer is searched for portal signs in turn: meta
				// refresh, Refresh header, script navigation or form submit, then a mention of the
				// queried host; only if none is found is the network assumed online.
				if (isHttp200(stripped)) {
					// check body for automatic HTML redirect
					Matcher matchRefresh = META_REFRESH_PATTERN.matcher(response);
					if (matchRefresh.find()) {
						handleRedirect(domain, origUrl, matchRefresh.end(), response);
						return false;
					}

					// also look in the HTTP headers for refresh redirects
					matchRefresh = REFRESH_HEADER_PATTERN.matcher(stripped);
					if (matchRefresh.find()) {
						handleRedirect(domain, origUrl, matchRefresh.end(), stripped);
						return false;
					}

					// in any case, look for javascript redirects
					int p2 = StringUtils.endOfFirstMatch(
						response,
						"window.location",
						"self.location",
						"top.location",
						"document.location",
						".submit()"
					);
					if (p2 >= 0) {
						handleRedirect(domain, origUrl, p2, response);
						return false;
					}

					// a page referring to the queried domain is treated as a portal page
					if (response.contains(domain)) {
						handleRedirect(domain, origUrl, -1, response);
						Logger2.logError(8673782, domain + " html: " + response, null);
						return false;
					}

					state = ConnectivityState.ONLINE_ASSUMED;
					checkDate(reqTime, stripped);
					return true;
				}

				// always take captive portal from location: if available
				if (stripped.contains("\nLocation: ")) {
					// For any non-200 status, e.g. a 302 with Location: /login, the text up to the
					// next CR LF or the end of the headers becomes loginUrl; the header name is
					// matched case-sensitively.
					int p2 = StringUtils.endOfFirstMatch(stripped, "\nLocation: ");
					int p3 = stripped.indexOf("\r\n", p2);
					loginUrl = stripped.substring(p2, p3 == -1 ? stripped.length() : p3);
					state = ConnectivityState.WIFI_CHECK_IN;
					return false;
				}
				state = ConnectivityState.OFFLINE;
			}
		} catch (IOException ex) {
			// Unresolved hosts, refused connections and connect timeouts land here.
			state = ConnectivityState.OFFLINE;
			lastError = new IOException("IO using " + domain, ex);
		} catch (Throwable th) {
			Logger2.logError(1968477829872l, "connectivity", th);
			state = ConnectivityState.OFFLINE;
			lastError = new IOException("Throwable using " + domain, th);
		}
		return false;
	}

	public void reset() {
		lastCheckTime = 0;
	}

	public int getGeneration() {
		return networkGeneration;
	}

	/**
	 * E.g. with 3 failures the backoff is 60 s, so a check made 45 s ago on the same network is
	 * not due.
	 */
	public final boolean isCheckDue() {
		synchronized (this) {
			long now = System.currentTimeMillis();
			if (now < lastCheckTime) return true; // clock turned back?
			return Math.abs(now - lastCheckTime) > getBackoffMillis() || checkedGeneration != networkGeneration;
		}
	}

	/**
	 * The interval between reference requests is:
	 * 30s default
	 * 60s after 2 failures
	 * 90s after 4 failures
	 * 120s after 6 failures
	 */
	public final int getBackoffMillis() {
		if (failures >= 6) {
			return 2 * 60 * 1000;
		}
		if (failures >= 4) {
			return (int) (1.5 * 60 * 1000);
		}
		if (failures >= 2) {
			return 60 * 1000;
		}
		return 30 * 1000;
	}

	public Throwable getLastError() {
		return lastError;
	}

	public CheckReference getLastRef() {
		return lastRef;
	}

	public int getFailures() {
		return failures;
	}

	public ConnectivityState getState() {
		return state;
	}

	/**
	 * True when at least three references have never failed; recordFailure only logs while this
	 * holds.
	 */
	public final boolean hasReliableRefs() {
		int nonFailing = 0;
		for (CheckReference ref : refs) {
			if (ref.failCount == 0) {
				nonFailing++;
			}
		}
		return nonFailing >= 3;
	}

	public final void checkDate(long reqTime, String headers) {
		Matcher matchDate = DATE_HEADER_PATTERN.matcher(headers);
		if (matchDate.find()) {
			String dateHeaderValue = matchDate.group(1);
			try {
				DateUtils.parseDate(dateHeaderValue);
			} catch (DateParseException ex) {
				Logger2.logError(2962986297235l, "parseDate", ex);
			}
		}
	}

	/**
	 * failCount is never reset, so the event fires at the 10th, 20th, and so on failure of a
	 * reference.
	 */
	public final void recordFailure(CheckReference ref) {
		ref.failCount++;
		if (ref.failCount % 10 == 0 && hasReliableRefs()) {
			Logger2.getInstance().logEvent("failing_reference", ref.url);
		}
	}

	/**
	 * A real change bumps networkGeneration, making the next check due, and drops failures back to
	 * the 30 s interval; repeating the current type changes nothing.
	 */
	public synchronized void setNetworkState(JobManager.ConnectionType newState) {
		if (networkState != newState) {
			networkState = newState;
			networkGeneration++;
			failures = 0;
		}
	}

	public final void handleRedirect(String origHost, String origUrl, int p, String html) {
		state = ConnectivityState.WIFI_CHECK_IN;
		if (origUrl != null) {
			loginUrl = origUrl;
		}
	}

	/**
	 * Checks the last result of checkIfDue or runCheck.
	 * Does not run a check.
	 */
	public boolean isOnline() {
		return state == ConnectivityState.ONLINE || state == ConnectivityState.ONLINE_ASSUMED;
	}

	/**
	 * Null means nothing to report: never checked, online, or a due check the caller did not ask
	 * for. With ensureChecked, a due check in WIFI_CHECK_IN probes first and can block for the
	 * socket timeouts.
	 */
	public String getFailureReason(boolean ensureChecked) {
		if (lastCheckTime == 0) return null;
		if (isOnline()) return null;

		if (networkState == JobManager.ConnectionType.OFFLINE) {
			return "system.offline";
		}

		if (isCheckDue()) {
			if (!ensureChecked) {
				return null;
			}
			if (state == ConnectivityState.WIFI_CHECK_IN) {
				// proactive check before raising
				checkIfDue(null);
				if (!isOnline()) {
					return "result was " + state;
				}
			}
			return null; // either not checked or state changed = good
		}

		if (networkState == JobManager.ConnectionType.WIFI &&
				state == ConnectivityState.WIFI_CHECK_IN) {
			return "wifi still assumed";
		}

		return null; // no failure to actively report
	}
}
