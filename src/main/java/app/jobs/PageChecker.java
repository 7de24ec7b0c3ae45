/*
 * Runs one check of a job's web page: it configures a WebSession from the job's settings, fetches
 * the page, filters the HTML and tests it against the job's rules, then compares it with the
 * stored snapshot and records a check result. run drives the flow: fetch, then checkContent, or
 * one of the on* handlers if fetching throws, and always finish. checkContent fills a
 * DiffJobResult in history. finish then swaps history in for the plain JobResult, stamps it,
 * records the result on the job, closes the session and reports traffic. setConnectionType must be
 * called before run, and setNetworkMonitor is optional.
 */
package app.jobs;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.weltevo.diff.Difference;
import me.weltevo.exe.ExecutionEnv;
import me.weltevo.filter.StringFilter;
import me.weltevo.jobs.JobManager.ConnectionType;
import me.weltevo.jobs.Job;
import me.weltevo.jobs.Job.CheckResult;
import me.weltevo.jobs.TrafficStats;

import app.AppContext;
import compare.ComparisonOptions;
import app.filter.FilterApplier;
import app.html.ConnectivityChecker;
import app.html.HtmlDocument;
import app.html.WebSession;
import app.keystore.CryptoUtils;
import app.match.SelectorFilter;
import app.net.FilterTemplate;
import app.net.UrlUtils;
import app.store.JobListener;
import trigger.NumberRange;
import app.store.PageCache;
import app.store.Snapshot;
import app.util.Logger2;
import app.util.TextUtils2;

/**
 * A class for checking websites.
 */
public class PageChecker {
	/**
	 * Created fresh by each checkContent call. It stays null if fetching fails, and finish uses
	 * that to decide which result object to keep.
	 */
	public DiffJobResult history;
	public final Job job;
	public final AppContext log;
	/**
	 * Created at the start of run. It may be replaced by history in finish, so getResult returns
	 * the DiffJobResult after a successful content check.
	 */
	public JobResult result;
	public JobListener snapshotStore;
	public final List<StringFilter> filters;
	public PageCache matchConfig;
	public int timeoutMillis;
	public DiffListener progressListener;
	/**
	 * Set once the listener has been told progress reached 1.0, so finishProgress and
	 * notifyProgress do not send the final update twice.
	 */
	public boolean progressComplete;
	/**
	 * Entries go through addSeenUrl and are stored lower-cased. The redirect predicate checks the
	 * target's main domain against this set.
	 */
	public final Set<String> seenUrls;
	public WebSession fetcher;
	public ConnectionType connectionType;
	public ExecutionEnv execEnv;
	public ConnectivityChecker networkMonitor;
	/**
	 * Generation number of the monitor, captured in setNetworkMonitor. handleNetworkFailure treats
	 * any later difference as a network change.
	 */
	public int lastNetworkState;
	public final String loggerName = "weltevo::execution";
	/**
	 * Holds the process-wide default handler replaced by installUncaughtHandler, so
	 * restoreUncaughtHandler can put it back in finish.
	 */
	public Thread.UncaughtExceptionHandler previousHandler;

	public PageChecker(WebSession fetcher, Job job,
			AppContext log, JobListener store, List<StringFilter> filters, PageCache matchConfig,
			DiffListener progress) {
		// Uses a default timeout of 40000 milliseconds.
		this(fetcher, job, log, store, filters, matchConfig, 40000, progress);
	}

	public PageChecker(final WebSession fetcher, final Job job,
			AppContext log, JobListener store, List<StringFilter> filters, PageCache matchConfig,
			int timeoutMillis, DiffListener progress) {
		this.job = job;
		this.log = log;
		this.snapshotStore = store;
		this.filters = filters;
		this.matchConfig = matchConfig;
		this.timeoutMillis = timeoutMillis;
		this.progressListener = progress;
		this.seenUrls = new HashSet<>();
		this.fetcher = fetcher;
		fetcher.setTimeout(timeoutMillis);
		// Each session setting below is copied straight from the job. Note that the secure flag is
		// the inverse of the job's ignore-cache flag.
		fetcher.setSecure(!job.getIgnoreCache());
		fetcher.setSpeed(job.getSpeedMode());
		if (job.getUserAgent() != null) {
			fetcher.setUserAgent(job.getUserAgent());
		}
		fetcher.setFollowRedirects(job.getDesktopMode());
		if (job.getAcceptLanguage() != null) {
			fetcher.setTitle(job.getAcceptLanguage());
		}
		fetcher.setForm(new WebSession.SessionListener() {
			@Override
			public void onStatus(String status) {
				notifyStatus(status);
			}

			@Override
			public void onProgress(double progress) {
				notifyProgress(progress);
			}

			@Override
			public void onMessage(String message) {
				notifyMessage(message);
			}
		});
		// The predicate accepts a URL pair when the job ignores unknown redirects, when the target
		// has no main domain, when both main domains are equal ignoring case, when they are equal
		// after UrlUtils.stripExtension, or when the target domain was registered through
		// addSeenUrl. Otherwise it returns false.
		fetcher.setCredentials2(new WebSession.StringPairMatcher() {
			@Override
			public boolean matches(String fromUrl, String toUrl) {
				if (job.getIgnoreUnknownRedirects()) {
					return true;
				}
				String fromDomain = TextUtils2.getMainDomain(fromUrl);
				String toDomain = TextUtils2.getMainDomain(toUrl);
				if (toDomain == null) {
					return true;
				}
				// With no source domain, only the seenUrls lookup can accept the target.
				if (fromDomain != null) {
					if (fromDomain.equalsIgnoreCase(toDomain)) {
						return true;
					}
					{
						String tldWordA = UrlUtils.stripExtension(fromDomain);
						String tldWordB = UrlUtils.stripExtension(toDomain);
						if (tldWordA.equalsIgnoreCase(tldWordB)) {
							return true;
						}
					}
				}
				return seenUrls.contains(toDomain);
			}
		});
	}

	/**
	 * The response body and status are logged before the result is set, and the summary repeats
	 * the status code and reason, for example "HTTP 404 Not Found".
	 */
	public void onHttpError(String topUrl, WebSession.HttpStatusException e) {
		this.log.logAt(Level.SEVERE, "ioerror", e.getBody(), "HTTP " + e.getStatusCode() + " - " + e.getReason());
		logWarning(topUrl, e);
		setResult(CheckResult.ServerError);
		result.setSummary("HTTP " + e.getStatusCode() + " " + e.getReason());
	}

	public void onRedirect(String topUrl, WebSession.RedirectException e, int count) {
		this.log.logAt(Level.SEVERE, "redirect_forbidden", e.getFromUrl(), e.getToUrl(), String.valueOf(count));
		logWarning(topUrl, e);
		// The redirect target is passed so the network check can run against it. A lost connection
		// then becomes NoInternet or WiFiCheckIn instead of PageUnreachable.
		handleUnreachable(e.getToUrl());
	}

	public void onIoError(String topUrl, Exception e) {
		this.log.logException("ioerror", e);
		logWarning(topUrl, e);
		handleUnreachable(null);
	}

	public void onTimeout(String topUrl, TimeoutException e) {
		this.log.logAt(Level.SEVERE, "ioerror", "Timeout " + e.getMessage());
		logWarning(topUrl, e);
		handleUnreachable(null);
	}

	public void onError(String topUrl, Throwable e) {
		this.log.logException("error", e);
		setResult(CheckResult.Error);
		logWarning(topUrl, e);
	}

	public boolean isChangeAccepted(Difference diff) {
		// With all three alert kinds enabled, every change is accepted without inspecting the
		// diff. Otherwise the diff must contain at least one kind that the job alerts on.
		if (job.getAlertAdditions() && job.getAlertDeletions() && job.getAlertReplacements()) {
			return true;
		}
		if (job.getAlertAdditions() && diff.hasSignificantInsert()) {
			return true;
		}
		if (job.getAlertDeletions() && diff.hasSignificantDelete()) {
			return true;
		}
		if (job.getAlertReplacements() && diff.hasInsertAfterDelete()) {
			return true;
		}
		return false;
	}

	/**
	 * Requires run to have created result first; calling this earlier fails on a null result.
	 */
	public void setResult(CheckResult checkResult) {
		result.setCheckResult(checkResult);
	}

	public void setConnectionType(ConnectionType connection) {
		if (connection == null) {
			throw new IllegalArgumentException("connection = null");
		}
		this.connectionType = connection;
		// The type is also pushed into the session, which is why null is rejected up front.
		this.fetcher.setNetworkState(connection);
	}

	public void setNetworkMonitor(ConnectivityChecker monitor) {
		this.networkMonitor = monitor;
		this.lastNetworkState = this.networkMonitor.getGeneration();
	}

	public void setExecEnv(ExecutionEnv execEnv) {
		this.execEnv = execEnv;
	}

	public void restoreUncaughtHandler() {
		if (previousHandler != null) {
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		}
	}

	public void addSeenUrl(String url) {
		seenUrls.add(url.toLowerCase(Locale.US));
	}

	/**
	 * Returns null when FilterApplier.prepare rejects the job's selector or search settings.
	 * checkContent turns that into ContentNotPresent.
	 */
	public final FilterTemplate applyFilters(FilterTemplate template) {
		FilterApplier applier = new FilterApplier(template);
		applier.init(log, fetcher.getCurrentUrl());
		if (!applier.prepare(job.getCss(), job.getSearchHTML())) {
			return null;
		}
		applier.addFilters(filters);
		return applier.build();
	}

	/**
	 * Computes the difference between snapshots and sets the diff details into the results object
	 * @param snap the latest stored snapshot
	 * @param newContent new HTML content
	 * @return the difference object
	 */
	public final Difference computeDifference(Snapshot snap, String newContent) {
		// A non-negative known version id that differs from the latest snapshot's id selects an
		// older stored version as the comparison base. If that version cannot be loaded, the
		// latest snapshot is used.
		int jobId = job.getKnownVersionId();
		Snapshot base = snap;
		if (jobId >= 0 && jobId != snap.getJobId()) {
			Snapshot historic = this.snapshotStore.loadVersion(jobId);
			if (historic != null) {
				base = historic;
			}
		}
		String oldContent = base != null ? base.getText() : "";
		Difference diff = new Difference(oldContent, newContent);
		diff.computeDiffs();
		// Only runs after at least 10 repetitions that ended as ContentUnchanged. A diff covering
		// between 5% and 25% of the content, for example 0.12, that adds text or replaces text is
		// then marked significant. A 0.30 diff is left as it is.
		if (job.getLastCheckResult() == Job.CheckResult.ContentUnchanged &&
				job.getRepetition() >= 10 && !diff.isIdentical()) {
			// a small change after a long unchanged run:
			final double diffFactor = diff.getPercentage();
			if (diffFactor >= 0.05 && diffFactor <= 0.25 && (diff.hasSignificantInsert() || diff.hasInsertAfterDelete())) {
				diff.setSignificant(true);
			}
		}
		// The secondary diff is always against the base. The primary diff is against the latest
		// snapshot, so the two differ only when an older version was chosen as the base.
		this.history.setSecondaryDiff(diff);
		if (base == snap) {
			this.history.setDiff(diff);
		} else {
			Difference latestDiff = new Difference(snap.getText(), newContent);
			latestDiff.computeDiffs();
			this.history.setDiff(latestDiff);
		}
		return diff;
	}

	/**
	 * Without negation, any listed term found in the content fails the check. With negation, the
	 * first term missing from the content passes it, and it fails only when every term is present.
	 * Matching ignores case, and an empty or blank list always passes.
	 */
	public final boolean passesBlacklist(String content) {
		String blacklist = job.getBlacklist();
		if (blacklist != null && blacklist.trim().length() != 0) {
			List<String> lines = TextUtils2.splitQuoted(blacklist);
			boolean negation = job.getBlacklistInverse();
			for (String line : lines) {
				boolean match = TextUtils2.containsIgnoreCase(content, line);
				if (!match && negation) {
					return true;
				} else if (match && !negation) {
					log.logAt(Level.INFO, "blacklisted", line);
					return false;
				}
			}
			if (negation) {
				this.log.logAt(Level.INFO, "blacklisted", blacklist);
				return false;
			}
		}
		return true;
	}

	/**
	 * Called with the (not yet cropped) HTML content it downloaded from the desired page
	 */
	public void checkContent(String html) {
		// Created before any filtering, so even a ContentNotPresent outcome leaves history
		// non-null and finish will use it as the result.
		history = new DiffJobResult(job);
		history.setStartTime(result.getStartTime());
		logInfo("checking the content for modifications");
		FilterTemplate template = applyFilters(new FilterTemplate(html));
		if (template == null) {
			reportNoContent();
			return;
		}

		if (job.getCss() != null && fetcher.isRedirected()) {
			fetcher.setReferer(job.getCss());
		}
		// The rules run in order and stop at the first failure: number range, then whitelist, then
		// blacklist. Later rules do not run and write no log entries. The outcome only matters
		// when a previous snapshot exists and the content changed.
		boolean meetsRules = true;
		HtmlDocument doc = new HtmlDocument(html);
		if (!passesNumberRange(doc, template.text)) {
			meetsRules = false;
		} else if (!passesWhitelist(template.text)) {
			meetsRules = false;
		} else if (!passesBlacklist(template.text)) {
			meetsRules = false;
		}

		// The snapshot stores the text and title of this possibly reduced template, and all later
		// comparisons use its text rather than the full filtered text.
		FilterTemplate elided = CryptoUtils.summarizeIfLarge(template);
		Snapshot newSnap = new Snapshot(System.currentTimeMillis(), elided.text);
		newSnap.setJobId(job.getId());
		newSnap.setUrl(fetcher.getCurrentUrl());
		newSnap.setLogId(log.getId());
		newSnap.setTitle(elided.title);
		history.setSnapshot(newSnap);

		Snapshot oldSnap = snapshotStore.loadLatestForJob(job.getId());
		final ComparisonOptions.Builder options = job.buildOptions();
		// On a job's first check the content always counts as changed and is saved, whatever the
		// rule results. The diff against an empty string shows all of the content as inserted.
		if (oldSnap == null) {
			// first ever check of the job
			setResult(CheckResult.ContentChanged);
			job.setUnseenChanges(1);
			newSnap.setComparisonData((new ComparisonOptions(options, null, elided.text).toStorageString()));
			snapshotStore.saveVersion(job, newSnap);
			// compute diff
			Difference diff = new Difference("", elided.text);
			diff.computeDiffs();
			history.setDiff(diff);
		} else {
			// nth time when this job is checked
			String oldContent = oldSnap.getText();
			ComparisonOptions newOptions = new ComparisonOptions(options, oldContent, elided.text);
			newSnap.setComparisonData(newOptions.toStorageString());
			// Unchanged content sets ContentUnchanged without saving a new version or touching the
			// unseen-change count.
			if (newOptions.isUnchanged()) {
				setResult(CheckResult.ContentUnchanged);
				log.logEvent("check_nochanges");
			} else {
				Difference diff = computeDifference(oldSnap, elided.text);

				// check for extent of modifications
				final double percentage = diff.getPercentage();
				log.logEvent("check_changes", (int) (100 * percentage));

				// has minimum changes?
				if (job.getMinimumChange() >= 0 && job.getMinimumChange() > (100 * percentage)) {
					log.logEvent("minpercent_fail", percentage, job.getMinimumChange());
					meetsRules = false;
				}

				// has matching changed?
				if (meetsRules && !isChangeAccepted(diff)) {
					meetsRules = false;
				}
				boolean isSignificant = meetsRules;
				if (isSignificant) {
					setResult(CheckResult.ContentChanged);
					job.setUnseenChanges(job.getUnseenChanges() + 1);
					snapshotStore.saveVersion(job, newSnap);
				} else {
					setResult(CheckResult.RulesUnfulfilled);
					if (!job.getIgnoreVersionIfFails()) {
						job.setUnseenChanges(job.getUnseenChanges() + 1);
						this.snapshotStore.saveVersion(job, newSnap);
					}
				}
			}
		}
		if (result.getCheckResult() == null) {
			Logger2.logError(289692623333L, "no checkresult", new RuntimeException());
			history.setCheckResult(job.getLastCheckResult());
		}
	}

	/**
	 * Returns true at the first extracted number inside the range. Both bounds are inclusive and a
	 * missing bound is open. With a range of 10 to 20 and numbers 5 and 15, 5 is logged as a
	 * failure and 15 passes. Only the first number found becomes the result's score, even if it is
	 * out of range.
	 */
	public boolean passesNumberRange(HtmlDocument doc, String content) {
		final String matching = job.getNumberMatching();
		if (matching == null) {
			return true;
		}
		NumberRange range = NumberRange.parse(matching);
		// try to match a property number in the filtered document using a selector
		content = selectContent(doc, content, range.getCssPath());
		if (content == null) {
			return false;
		}

		// The grouping style is first detected from the text itself. If that is undecided, it
		// comes from the document's language tag, or from the default locale when the page
		// declares none.
		Boolean commaSeparted = TextUtils2.detectCommaGrouping(content, null);
		final Locale phoneLocale = Locale.getDefault();
		if (commaSeparted == null) {
			String lang = doc.findLanguage();
			Locale location = lang != null ? TextUtils2.parseLocaleTag(lang) : phoneLocale;
			commaSeparted = TextUtils2.usesDotDecimal(location);
		}

		// extract all numbers in the filtered document and check whether the numbers are in range
		int count = 0;
		for (Number valueNum : TextUtils2.extractNumbers(content, commaSeparted)) {
			final double value = valueNum.doubleValue();
			if (count == 0) {
				result.setScore(value);
			}
			count++;
			if (range.getFrom() != null) {
				if (value < range.getFrom()) {
					log.logEvent("num_fail", value, "\u2265 " + range.getFrom());
					continue;
				}
			}
			if (range.getTo() != null) {
				if (value > range.getTo()) {
					log.logEvent("num_fail", value, "\u2264 " + range.getTo());
					continue;
				}
			}
			log.logEvent("num_ok", value);
			return true;
		}
		// Distinguishes "no number at all" from "numbers found but all out of range"; both return
		// false.
		if (count == 0) {
			log.logException("nonumfound", null);
		}
		return false;
	}

	/**
	 * Checks whether the content matches the whitelist criteria; returns true if the whitelist matches
	 */
	public final boolean passesWhitelist(String content) {
		String whitelist = job.getWhitelist();
		if (whitelist != null && whitelist.trim().length() != 0) {
			List<String> lines = TextUtils2.splitQuoted(whitelist);
			boolean negation = job.getWhitelistInverse();
			for (String line : lines) {
				boolean match = TextUtils2.containsIgnoreCase(content, line);
				if (!match && !negation) {
					log.logAt(Level.INFO, "whitelist_fail", line);
					return false;
				} else if (match && negation) {
					return true;
				}
			}
			if (negation) {
				this.log.logAt(Level.INFO, "whitelist_fail", whitelist);
				return false;
			}
		}
		return true;
	}

	/** Checks the network state and returns true if a check result was set because of it */
	public final boolean handleNetworkFailure(String fromUrl) {
		if (networkMonitor != null) {
			// Computed before checkIfDue, so it reflects generation changes since
			// setNetworkMonitor rather than any change caused by this check.
			boolean changed = lastNetworkState != networkMonitor.getGeneration();
			networkMonitor.checkIfDue(fromUrl);
			CheckResult status;
			// A Wi-Fi check-in state takes precedence over offline. Otherwise offline or a changed
			// generation yields NoInternet.
			if (networkMonitor.getState() == ConnectivityChecker.ConnectivityState.WIFI_CHECK_IN) {
				status = CheckResult.WiFiCheckIn;
			} else if (networkMonitor.getState() == ConnectivityChecker.ConnectivityState.OFFLINE || changed) {
				status = CheckResult.NoInternet;
			} else {
				return false;
			}
			setResult(status);
			return true;
		} else {
			return false;
		}
	}

	public final void handleUnreachable(String fromUrl) {
		if (this.handleNetworkFailure(fromUrl)) {
			return;
		}
		setResult(CheckResult.PageUnreachable);
	}

	public final void finishProgress() {
		if (!progressComplete) {
			progressComplete = true;
			this.progressListener.onRangeChanged(1.0, 1.0);
		}
	}

	/**
	 * Runs the check.
	 */
	public void run() {
		// The default handler is installed before the connection check, and finish restores it.
		installUncaughtHandler();
		if (connectionType == null) {
			throw new IllegalStateException("connection = null");
		}
		this.result = new JobResult(job);
		String url = job.getAddress();
		try {
			fetcher.navigate(url);
			String content = fetcher.getContent();
			checkContent(content);
		} catch (WebSession.HttpStatusException e) {
			onHttpError(url, e);
		} catch (WebSession.RedirectException e) {
			onRedirect(url, e, 1);
		} catch (java.io.IOException e) {
			onIoError(url, e);
		} catch (Exception e) {
			// Any other exception from fetching or checking is reported as PageUnreachable.
			// finish still runs.
			setResult(CheckResult.PageUnreachable);
		} finally {
			finish();
		}
	}

	public DiffJobResult getHistory() {
		return history;
	}

	public final String selectContent(HtmlDocument doc, String content, String customSelector) {
		// try to match a property number in the filtered document using a selector
		if (customSelector != null) {
			SelectorFilter selector = new SelectorFilter(customSelector);
			// Tries the selector at its current step and advances it until a CSS form matches the
			// document or the step passes 2. The last form reached is then applied as the
			// selection, even if none matched, and the rendered text of that selection replaces
			// the content.
			while (selector.getStep() <= 2) {
				String css = selector.toCssString();
				if (doc.hasMatch(css)) {
					break;
				}
				selector.advance();
			}
			doc.setSelection(selector.toCssString());
			content = doc.render(false).text;
		}
		return content;
	}

	public JobResult getResult() {
		return this.result;
	}

	public WebSession getFetcher() { return fetcher; }

	/**
	 * Installs an error handler to log all uncaught exceptions.
	 */
	public void installUncaughtHandler() {
		// Thread.setDefaultUncaughtExceptionHandler is process-wide, so every thread's uncaught
		// errors go to this job's log until restoreUncaughtHandler runs.
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				log.logException("error", e);
			}
		});
	}

	public void logInfo(String message) {
		Logger.getLogger(this.loggerName).info(message);
	}

	public void logWarning(String topUrl, Throwable e) {
		Logger.getLogger(this.loggerName).log(Level.WARNING, topUrl, e);
	}

	public void reportTraffic() {
		TrafficStats stats = fetcher.getBrowserInfo();
		if (stats == null) {
			return;
		}
		NumberFormat formatter = NumberFormat.getNumberInstance();
		for (ConnectionType conn : stats.getConnectionTypes()) {
			TrafficStats.Counters counters = stats.getOrCreateCounters(conn);
			final String formattedBytes = TextUtils2.formatBytes(formatter, counters.getTotal());
			String connName;
			// Metered and unmetered Wi-Fi share one label, offline counters are not reported, and
			// a connection type not listed here throws an Error.
			switch (conn) {
				case WIFI_METERED:
				case WIFI:
					connName = "x_wifi";
					break;
				case OFFLINE:
					continue;
				case MOBILE:
					connName = "x_mobile";
					break;
				case ROAMING:
					connName = "x_roaming";
					break;
				default:
					throw new Error("unknown case: " + conn);
			}
			// Flagged counters are logged under a separate event name from exact ones.
			String prefix = counters.isFlagged() ? "traffic_approx" : "traffic";
			this.log.logEvent(prefix, formattedBytes, connName);
		}
	}

	public void notifyStatus(String status) {
		if (progressListener != null) {
			this.progressListener.onInserted(status);
		}
	}

	public void notifyMessage(String message) {
		if (progressListener != null) {
			progressListener.onDeleted(message);
		}
	}

	public void notifyProgress(double progress) {
		if (this.progressListener != null) {
			// The first value at or above 1.0 marks progress complete so finishProgress will not
			// repeat it. Later values are still forwarded.
			if (progress >= 1.0 && !this.progressComplete) {
				this.progressComplete = true;
				this.progressListener.onRangeChanged(progress, progress);
				return;
			}
			progressListener.onRangeChanged(progress, progress);
		}
	}

	public void finish() {
		CheckResult cr = result.getCheckResult();
		// A missing result is turned into Error so the job always records some outcome.
		if (cr == null) {
			cr = CheckResult.Error;
			result.setCheckResult(cr);
			Logger2.logError(8126823078L, "check-result-null", new RuntimeException());
		}
		// After a content check, history becomes the result. It carries over the number-range
		// score and the final check result from the plain result object.
		if (history != null) {
			history.setScore(this.result.getScore());
			this.result = this.history;
			this.result.setCheckResult(cr);
		}
		result.setTimestamp(System.currentTimeMillis());
		result.setFinalUrl(fetcher.getCurrentUrl());
		result.setDisplayText(log.getDisplayText());
		job.recordCheckResult(cr);
		result.setChanges(fetcher.getCookies());
		// Failures while reloading or closing the session are swallowed, so traffic reporting,
		// restoring the handler and the final progress update still happen. Close runs even if
		// reload throws.
		try {
			try {
				fetcher.reload();
			} finally {
				fetcher.close();
			}
		} catch (Throwable t) {
		}
		reportTraffic();
		restoreUncaughtHandler();
		finishProgress();
	}

	public final void reportNoContent() {
		setResult(CheckResult.ContentNotPresent);
	}

	public void onCertificateError(String topUrl, Exception e) {
		// A network failure takes precedence, so a lost connection is reported as NoInternet or
		// WiFiCheckIn instead of a certificate ServerError.
		if (this.handleNetworkFailure(null)) {
			return;
		}
		this.log.logAt(Level.SEVERE, "ioerror", e.getClass().getSimpleName(), "Certificate was not accepted");
		setResult(CheckResult.ServerError);
	}

	public void onSslError(String topUrl, WebSession.CertificateMismatchException e) {
		// As with certificate errors, the network check runs first. Only otherwise are the host,
		// detail and fingerprint logged and a ServerError recorded.
		if (this.handleNetworkFailure(null)) {
			return;
		}
		this.log.logAt(Level.SEVERE, "ssl_fail", e.getHost(), e.getDetail(), e.getFingerprint());
		setResult(CheckResult.ServerError);
	}
}
