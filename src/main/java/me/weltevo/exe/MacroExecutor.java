/*
 * Replays a job's recorded browser macros against the live site to reach the page whose content
 * gets checked. run loads the macros and moves HttpAuth and TrustCert entries into the credential
 * and fingerprint handlers that the constructor attached to the fetcher. It records seen domains,
 * applies the execution environment's start address and cookies, and then trims the list by the
 * job's tracking flags. Each remaining macro is sent by type to navigation, link matching, form
 * matching or script actions on the shared fetcher, and macros the fetcher already ran as pending
 * are skipped. The final content is cached and checked, each failure type goes to its own result
 * handler, and progress is reported from executedCount against totalSteps.
 */
package me.weltevo.exe;

import app.jobs.DiffListener;
import app.jobs.JobResult;
import app.jobs.PageChecker;

import app.AppContext;

import app.cookie.Cookie2;

import app.html.CredentialStore;
import app.html.HtmlDocument;
import app.html.HtmlForm;
import app.html.HtmlForm.FormField;
import app.html.Link;
import app.html.TrustedFingerprints;
import app.html.WebSession;
import app.html.WebSession.CertificateMismatchException;
import app.html.WebSession.HttpStatusException;
import app.html.WebSession.RedirectException;
import app.html.WebSession.SessionException;

import app.match.BestUrlMatch;
import app.match.MacroRepository;
import app.match.MacroRepository.MacroException;
import app.match.SelectorFilter;
import app.match.TitleMatcher;

import me.weltevo.exe.ExecutionEnv.ParamSetting;
import me.weltevo.filter.StringFilter;
import me.weltevo.jobs.Job;
import me.weltevo.jobs.Job.CheckResult;
import me.weltevo.macros.MacroAction;
import me.weltevo.macros.MacroAction.Type;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

import app.store.JobListener;
import app.store.PageCache;

import app.util.CookieUtils;
import app.util.Logger2;
import app.util.TextUtils2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Tracking a website by replaying a list of recorded macros that originate from
 * the browser.
 */
public class MacroExecutor extends PageChecker {
	public MacroRepository macroStore;
	/**
	 * Set by run to the macro being executed and reset to null in its finally block; onError reads
	 * it to add context to the error log.
	 */
	public MacroAction currentMacro;

	/**
	 * Starts empty and is filled by handleHttpAuthMacros; the constructor hands it to the fetcher
	 * as its selector.
	 */
	public final CredentialStore authHandler;
	/**
	 * Starts empty and is filled by handleTrustCertMacros; the constructor hands it to the fetcher
	 * as its captive check.
	 */
	public final TrustedFingerprints trustCertHandler;

	/** Number of executed macros that are not on the same page. */
	public int executedSteps = 0;

	/** Number of all executed macros. */
	public int executedCount = 0;
	/**
	 * Replaced by the size of the filtered macro list in run; notifyProgress divides by totalSteps
	 * + 1, so the starting value of 1 keeps that division well defined before run sets it.
	 */
	public int totalSteps = 1;

	public MacroExecutor(WebSession connection, Job job, AppContext ctx, JobListener listener,
			List<StringFilter> filters, MacroRepository macroStore, PageCache matchConfig,
			DiffListener progressListener) {
		super(connection, job, ctx, listener, filters, matchConfig, progressListener);

		this.macroStore = macroStore;

		authHandler = new CredentialStore();
		trustCertHandler = new TrustedFingerprints();
		// The handlers are attached while still empty; run fills them from the macros before any
		// macro navigates.
		fetcher.setSelector(authHandler);
		fetcher.setCaptiveCheck(trustCertHandler);
	}

	@Override
	public void onError(String progress, Throwable ex) {
		super.onError(progress, ex);

		Logger2 logger = Logger2.getInstance();
		// Adds the current page and macro to the logger's context before the error is logged, so
		// the report shows where the replay stopped.
		logger.putString("page", fetcher.getCurrentUrl());
		logger.putString("macro", currentMacro != null ? currentMacro.toString() : null);
		Logger2.logError(1234567890L, "check", ex);
	}

	/**
	 * Add address macro. It does only add if the last macro does not already have this url:
	 * a trailing address macro gets its target updated, otherwise a new address macro is appended.
	 */
	public final void addAddressMacro(List<MacroAction> macros, String url) {
		// The url is compared with the last macro's origin url. For example, [Address a] with url
		// b retargets that macro to b, [Link x] with url b appends Address b, and a null or blank
		// url changes nothing.
		int latest = macros.size() - 1;
		if (url == null || url.trim().length() == 0) {
			return;
		}

		if (latest < 0) {
			// just add if it's empty
			macros.add(new MacroAction(MacroAction.Type.Address, url));
			return;
		}

		MacroAction latestAction = macros.get(latest);
		if (url.equals(latestAction.getOriginUrl())) {
			return;
		}

		if (latestAction.getType() == Type.Address) {
			latestAction.setTarget(url); // update address, only last added address is used
		} else {
			// add a new address macro in case the last macro was not an address
			macros.add(new MacroAction(MacroAction.Type.Address, url));
		}
	}

	/**
	 * Reduces the address to its main domain and adds it to the seen urls that
	 * applyExecutionEnvUrl later uses to scope cookies. Any Throwable is swallowed, so an address
	 * that cannot be parsed leaves the seen set unchanged.
	 */
	public final void addAddressFromUrl(String additionalAddress) {
		try {
			// main domain is used for adding the cookies
			if (additionalAddress == null) {
				return;
			}
			additionalAddress = TextUtils2.getMainDomain(additionalAddress);
			addSeenUrl(additionalAddress);
		} catch (Throwable t) {
			// ignored
		}
	}

	public void executeJsAction(MacroAction macro) throws MalformedURLException,
			ClientProtocolException, HttpStatusException, RedirectException, CertPathValidatorException {
		// InputChange passes the parsed data, with parameter overrides applied, to setHeaders
		// along with the css and target; Click passes the css and raw data to setCookie. Any other
		// type throws an Error. An UnsupportedOperationException skips the macro without logging,
		// and a SessionException is logged as zero matching elements.
		try {
			ensureCurrentAddress(macro);
			switch (macro.getType()) {
			case InputChange: {
				Map<String, String> params = parseFormParams(macro.getData());
				fetcher.setHeaders(macro.getCss(), macro.getTarget(), params);
			} break;
			case Click:
				fetcher.setCookie(macro.getCss(), macro.getData());
				break;
			default:
				throw new Error("unhandled case");
			}

		} catch (UnsupportedOperationException couldMatchJs) {
			// just runoff since the macro does not get executed
		} catch (SessionException ex) {
			// couldn't find fitting element
			log.logCount("elements", 0, fetcher.getCurrentUrl(), macro.getCss());
			log.logValue("jsfail", macro.getType().getName());
		}
	}

	public final void ensureCurrentAddress(MacroAction macro) throws MalformedURLException,
			ClientProtocolException, HttpStatusException, RedirectException, CertPathValidatorException {
		// Only acts when no page has been loaded yet. In that case it navigates to the recorded
		// origin if there is one, and it logs the error whether or not that navigation happened.
		if (fetcher.getCurrentUrl() == null) {
			if (macro.getOriginUrl() != null) {
				fetcher.navigate(macro.getOriginUrl());
			}
			Logger2.logError(238922342L, "clicking without address", null);
		}
	}

	public final void collectAddresses(List<MacroAction> macros) {
		// Both the origin and the target of every macro are recorded; null values are skipped
		// inside addAddressFromUrl.
		for (MacroAction macro : macros) {
			addAddressFromUrl(macro.getOriginUrl());
			addAddressFromUrl(macro.getTarget());
		}
	}

	/** Remove the Http auth macros and add them to the authentication list. */
	public final void handleHttpAuthMacros(List<MacroAction> macros) {
		// Uses an explicit iterator so matching macros can be removed while scanning, which means
		// the list must support removal (run passes an ArrayList). Only the first name/value pair
		// of each macro's data is stored, together with its origin and target, so the data needs
		// at least one pair. A malformed query is rethrown wrapped in a RuntimeException.
		Iterator<MacroAction> iter = macros.iterator();
		while (iter.hasNext()) {
			MacroAction macro = iter.next();
			if (macro.getType() == Type.HttpAuth) {
				String query = macro.getData();
				List<NameValuePair> nvps;
				try {
					nvps = TextUtils2.parseQueryParams(query);
				} catch (URISyntaxException e) {
					throw new RuntimeException(e);
				}

				NameValuePair nvp = nvps.get(0);

				authHandler.add(nvp.getName(), nvp.getValue(), macro.getOriginUrl(), macro.getTarget());
				iter.remove();
			}
		}
	}

	/** Remove the trust cert macros and add their fingerprints to the trusted fingerprints. */
	public final void handleTrustCertMacros(List<MacroAction> macros) {
		Iterator<MacroAction> iter = macros.iterator();
		logInfo("adding macros with trust cert");
		while (iter.hasNext()) {
			MacroAction macro = iter.next();
			// Every TrustCert macro is removed after its data is registered as a fingerprint, so
			// none of them reaches the dispatch loop in run.
			if (macro.getType() == Type.TrustCert) {
				String fingerprint = macro.getData();
				trustCertHandler.addFingerprint(fingerprint);
				logInfo("accept cert with fingerprint: " + fingerprint);
				iter.remove();
			}
		}
	}

	/** Execute a link click, matching the recorded link against the links of the current page. */
	public final void executeLinkAction(MacroAction action) throws MalformedURLException,
			ClientProtocolException, HttpStatusException, RedirectException, CertPathValidatorException {
		String currentUrl = fetcher.getCurrentUrl();
		HtmlDocument response = fetcher.getResponse();
		// Links are resolved against the page's base href when a parsed response exists, and
		// otherwise against the current url.
		String baseUrl = response != null ? response.baseHref(currentUrl) : currentUrl;

		String fallbackUrl;
		Link matchLink = new Link(action.getCss(), action.getData(), action.getTarget());
		if (response != null) {
			double maxScore = -1;
			Link bestLink = matchLink;
			boolean nextStep;
			// The selector starts from the recorded css and, through advance, moves on to further
			// forms until advance returns false.
			SelectorFilter sel = new SelectorFilter(action.getCss());
			do {
				String currentCss = sel.toCssString();

				// find matches
				List<Link> foundLinks = response.links(baseUrl, currentCss);
				logInfo("found " + foundLinks.size() + " links");
				log.logCount("links", foundLinks.size(), currentCss);
				if (foundLinks.size() == 0) {
					nextStep = sel.advance();
				} else {
					// match with weights: find a matching link
					TitleMatcher matcher = new TitleMatcher(currentUrl, matchLink);
					matcher.choose(foundLinks);
					maxScore = matcher.getScore();
					bestLink = matcher.getBest();
					// The search stops once a score above 0.5 is found or the selector cannot
					// advance. For example, a score of 0.4 with no further selector ends the loop,
					// the check below treats it as unmatched, and the recorded url is opened. A
					// score of exactly 0.5 keeps searching while possible but is accepted
					// afterwards.
					nextStep = maxScore <= 0.5D && sel.advance();
				}
			} while (nextStep);

			if (bestLink == null || maxScore < 0.5D) {
				// there were no matches
				logInfo("no link was matched successfully -> using exact same link as last time");
				log.logValue("link_unmatched", matchLink.getUrl());
			} else {
				logInfo("link matched: " + String.format("%.3f", maxScore) + " (" + bestLink.getText() + ")");
				log.logMatch("link_matched", trimWhitespace(bestLink.getText()), bestLink.getUrl());

				// click that link off
				try {
					logInfo("clicking " + bestLink.getCss());
					// A successful click on the matched element returns straight away. On an
					// unsupported operation, timeout or session error the method falls through and
					// navigates to the matched link's url instead.
					fetcher.addHeader(bestLink.getCss(), bestLink.getUrl());
					return;
				} catch (UnsupportedOperationException e) {
					// falls back to navigating to the matched url
				} catch (TimeoutException te) {
					log.logError("error", te);
				} catch (SessionException ex) {
					log.logError("error", ex);
				}
				matchLink = bestLink;
			}
			fallbackUrl = matchLink.getUrl();

		} else {
			logInfo("currently at no valid website: falling back to the recording");
			// Without a parsed page no matching is possible, so the recorded origin url is opened.
			fallbackUrl = action.getOriginUrl();
		}
		fetcher.navigate(fallbackUrl);

	}

	public final int countVisibleMacros(List<MacroAction> macros) {
		int result = 0;
		for (MacroAction macro : macros) {
			// Macros marked as same-page do not count toward the step total shown in the log
			// prefixes.
			if (!macro.isSamePage()) {
				result += 1;
			}
		}

		return result;
	}

	/**
	 * Applies the start address and the cookies of the execution environment.
	 */
	public final void applyExecutionEnvUrl(List<MacroAction> macros) {
		if (execEnv == null) {
			return;
		}
		// The start address is applied first so that its domain is in seenUrls before the
		// environment cookies are added for those urls.
		applyStartAddress(macros);
		String cookies = execEnv.getCookies();
		if (cookies != null) {
			List<Cookie2> cookieObjs = CookieUtils.parseSetCookieHeader(cookies);
			fetcher.addCookies(cookieObjs, seenUrls);

		}
	}

	public final HtmlForm buildFormData(MacroAction macro) throws URISyntaxException {
		String macroTarget = macro.getTarget();
		HtmlForm current;
		// An empty target or a bare "#" means the form posts back to its own page, so the origin
		// url is used as the action.
		if (macroTarget == null || TextUtils2.isEmpty2(macroTarget) || "#".equals(macroTarget)) {
			macroTarget = macro.getOriginUrl();
		}
		// Only FormGet produces a get form; FormPost and Login both produce post forms, and Login
		// forms are also marked as password forms.
		String method = macro.getType() == Type.FormGet ? "get" : "post";
		current = new HtmlForm(macro.getCss(), macroTarget, method);
		if (macro.getType() == Type.Login) {
			current.setPasswordForm(true);
		}
		List<NameValuePair> nvps = TextUtils2.parseQueryParams(macro.getData());

		// Each recorded pair becomes a text field. For example, data "q=a&x=b" gives text fields
		// q=a and x=b, whatever the input types were on the live page.
		for (NameValuePair nvp : nvps) {
			String key = nvp.getName();
			String value = nvp.getValue();
			FormField next = new FormField(key, "text");
			next.setValue(value);
			current.addField(next);
		}
		return current;
	}

	/**
	 * Set all values on the form, but discard non form data.
	 */
	public final void mergeFormValues(HtmlForm newform, HtmlForm preference) {
		// Changes the live page's form in place. Hidden fields keep their page values, named
		// non-button fields take the recorded value for their name, and buttons stay only if a
		// recorded field with the same name has an equal value. Unnamed fields and unmatched
		// buttons are removed.
		Iterator<FormField> iter = newform.getFields().iterator();
		Set<String> usedValues = new HashSet<String>();
		while (iter.hasNext()) {
			FormField next = iter.next();
			if ("hidden".equals(next.getType())) {
				continue;
			}

			String prevName = next.getName();
			if (prevName != null && prevName.length() > 0) {
				List<FormField> prevFields = preference.getFieldsNamed(prevName);

				// buttons are only kept if a button with a matching value was recorded
				if (!next.isButtonType()) {
					String value = preference.getFieldValue(prevName);
					next.setValue(value);
					continue;
				} else {
					// some submit button, that got pressed
					FormField matchingButton = null;
					for (FormField candidate : prevFields) {
						if (TextUtils2.equalsNullSafe(next.getValue(), candidate.getValue())) {
							matchingButton = candidate;
							break;
						}
					}

					// button is available?
					if (matchingButton != null) {
						usedValues.add(next.getName());
						continue;
					}
				}

				// not found?
				iter.remove();

			} else {
				// field without name
				iter.remove();
			}
		} // while_fields
	}

	public final void applyParamSettings(HtmlForm form) {
		if (execEnv == null
				|| execEnv.getParamSettings() == null
				|| execEnv.getParamSettings().isEmpty()) {
			return;
		}
		Collection<ParamSetting> settings = execEnv.getParamSettings();

		// Each setting whose name matches a field overwrites its value; when several settings
		// share a name, the last one in the collection wins.
		for (FormField field : form.getFields()) {
			for (ParamSetting setting : settings) {
				if (setting.getName().equals(field.getName())) {
					field.setValue(setting.getOverwriteWith());
				}
			}
		}
	}

	/** Use the params from the setting if they are available there. */
	public final Map<String, String> parseFormParams(String query) {
		Map<String, String> params;
		try {
			// A malformed query is rethrown wrapped in a RuntimeException, which run later unwraps
			// and reports through onError.
			params = TextUtils2.queryToMap(query);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}

		if (execEnv == null || execEnv.getParamSettings() == null
				|| execEnv.getParamSettings().isEmpty()) {
			return params;
		}

		// The recorded input's "name" entry selects the setting. For example, {name=email,
		// value=x} with a setting email→y returns value y.
		String field = params.get("name");
		for (ParamSetting setting : execEnv.getParamSettings()) {
			if (setting.getName().equals(field)) {
				params.put("value", setting.getOverwriteWith());
			}
		}
		return params;
	}

	/**
	 * Extract the starting address from {@link #execEnv} and add it as a macro, or set it on the
	 * first macro.
	 */
	public final void applyStartAddress(List<MacroAction> macros) {
		if (execEnv == null || execEnv.getStartUrl() == null) {
			return;
		}

		// The start url's domain is added to the seen urls before the list is changed.
		String startUrl = execEnv.getStartUrl();
		addAddressFromUrl(startUrl);

		// add or set it
		// if the list is empty add a macro, but otherwise make sure that the
		// first works
		if (macros.isEmpty()) {
			macros.add(new MacroAction(Type.Address, startUrl));
		} else {
			MacroAction firstAction = macros.get(0);
			// A leading Address macro is retargeted to the start url; any other first macro keeps
			// its action but is given the start url as its origin.
			if (firstAction.getType() == Type.Address) {
				firstAction.setTarget(startUrl);

			} else {
				// a different macro: update its origin URL
				firstAction.setOriginUrl(startUrl);
			}
		}

	}

	/** Try to execute this form. */
	public final void executeFormAction(MacroAction action) throws IOException, URISyntaxException, CertPathValidatorException {
		String currentUrl = fetcher.getCurrentUrl();
		HtmlDocument response = fetcher.getResponse();
		String baseUrl = response != null ? response.baseHref(currentUrl) : currentUrl;

		boolean couldUsePrefValue = currentUrl != null && response != null;
		if (!couldUsePrefValue) {
			logInfo("currently at no valid website: falling back to the recording");
			String fallback = action.getOriginUrl();
		}
		// The recorded form is built first; it is submitted unchanged unless a form on the live
		// page matches it well enough.
		HtmlForm current = buildFormData(action);

		if (response == null) {
			logInfo("no HTML found -> using original form data");
		} else {
			double maxScore = -1;
			HtmlForm bestForm = current;
			boolean nextStep;
			SelectorFilter sel = new SelectorFilter(action.getCss());
			// Uses the same selector search and 0.5 score rule as executeLinkAction, but scores
			// candidate forms against the recorded form with BestUrlMatch.
			do {
				String currentCss = sel.toCssString();

				// find matches
				List<HtmlForm> foundForms = response.forms(baseUrl, currentCss);
				logInfo("found " + foundForms.size() + " forms");
				log.logCount("forms", foundForms.size(), currentCss);
				if (foundForms.size() == 0) {
					nextStep = sel.advance();
				} else {
					// match with weights: find a matching form
					BestUrlMatch matcher = new BestUrlMatch(current);
					matcher.choose(foundForms);
					maxScore = matcher.getScore();
					bestForm = matcher.getBest();
					nextStep = maxScore <= 0.5D && sel.advance();
				}
			} while (nextStep);

			// merge our found form with the recorded form data
			if (bestForm == null || maxScore < 0.5D) {
				// there were no matches
				logInfo("no form was matched successfully -> using original form data");
				log.logValue("form_unmatched", current.getAction());
			} else {
				logInfo("form matched: " + String.format("%.3f", maxScore) + " (" + bestForm.getAction() + ")");
				log.logMatch("form_matched", current.getAction(), bestForm.getFieldNamesText());
				// When a form matches, the live form is submitted with the recorded values merged
				// in, so hidden fields and tokens from the current page are kept.
				mergeFormValues(bestForm, current);
				current = bestForm;
			}
		}
		// Parameter settings run after matching, so they override values from both the recording
		// and the live page.
		applyParamSettings(current);

		// Method names are compared without regard to case: get forms go to submitForm and all
		// others to fillForm.
		if ("get".equalsIgnoreCase(current.getMethod())) {
			fetcher.submitForm(current);
		} else {
			fetcher.fillForm(current);
		}
	}

	public final void normalizeMacrosWithLogin(List<MacroAction> macros) {
		// keep only the navigations that lead to a login form, the login forms and the final address
		Iterator<MacroAction> iter = macros.iterator();
		// Tracks the most recent page-loading macro so that each Login can be preceded by the
		// navigation that reached it, added only once.
		MacroAction lastLoad = null;
		List<MacroAction> filtered = new ArrayList<MacroAction>();
		MacroAction lastMacro = macros.isEmpty() ? null : macros.get(macros.size() - 1);
		while (iter.hasNext()) {
			MacroAction macro = iter.next();
			switch (macro.getType()) {
			case Address:
			case Link:
			case FormGet:
			case FormPost:
				lastLoad = macro;
				break;
			case Login:
				if (lastLoad != null && !filtered.contains(lastLoad)) {
					filtered.add(lastLoad);
				}
				filtered.add(macro);
				lastLoad = macro;
				break;
			case InputChange:
			case Click:
			case Redirect:
			case HttpAuth:
			case TrustCert:
				break;
			default:
				Logger2.logError(28689266990L, "unknown case: " + macro.getType(),
						new Error());
			}
		}

		// For example, [Address A, Link B, Login L, FormPost P, Link C] with the job address equal
		// to C's url becomes [B, L, C]. Because B is not an Address, Address(url of B) is put in
		// front; if C's url differs from the job address, C is replaced by Address(job address).
		if (lastMacro == null || !job.getAddress().equals(actionUrl(lastMacro))) {
			lastMacro = new MacroAction(MacroAction.Type.Address, job.getAddress());
		}

		if (!filtered.contains(lastMacro)) {
			filtered.add(lastMacro);
		}

		// the macros have to start with an address
		if (filtered.get(0).getType() != Type.Address) {
			filtered.add(0, new MacroAction(Type.Address, actionUrl(filtered.get(0))));
		}
		macros.clear();
		macros.addAll(filtered);
	}

	/** Keep just the last recorded address from the macro list, and discard all other macros. */
	public final void reduceToLastAddress(List<MacroAction> macros) {
		MacroAction lastMacro = macros.isEmpty() ? null : macros.get(macros.size() - 1);

		// The last macro is kept only if the url it leads to is the job address; otherwise a fresh
		// Address macro for the job address takes its place.
		if (lastMacro == null || !job.getAddress().equals(actionUrl(lastMacro))) {
			lastMacro = new MacroAction(Type.Address, job.getAddress());
		}
		macros.clear();
		macros.add(lastMacro);
	}

	public final void resetToStartAddress(List<MacroAction> macros) {
		String origUrl = job.getAddress();
		// The environment's start url takes precedence over the job address; the list is replaced
		// by a single Address macro for whichever applies.
		String startUrl = execEnv != null && execEnv.getStartUrl() != null ? execEnv.getStartUrl()
				: origUrl;
		MacroAction lastMacro;
		lastMacro = new MacroAction(Type.Address, startUrl);
		macros.clear();
		macros.add(lastMacro);
	}

	@Override
	public void run() {
		String logPrefix = "";

		installUncaughtHandler();

		// Fails before any result is created, so the finally block below never runs for this case.
		if (connectionType == null) {
			throw new IllegalStateException("connection = null");
		}

		result = new JobResult(job);

		try {
			try {
				List<MacroAction> macros = new ArrayList<MacroAction>(macroStore.loadMacros(job.getId()));
				handleHttpAuthMacros(macros);
				handleTrustCertMacros(macros);

				collectAddresses(macros);

				applyExecutionEnvUrl(macros);

				// apply the flags/the policy of the tracking
				if (job.getSimpleTracker()) {
					resetToStartAddress(macros);
				} else if (job.getFlags() == 1) {
					reduceToLastAddress(macros);
				} else if (job.getFlags() == 2) {
					normalizeMacrosWithLogin(macros);
				} else if (job.getOverrideFinalUrl()) {
					addAddressMacro(macros, job.getAddress());
				}
				totalSteps = macros.size();

				int visibleMacros = countVisibleMacros(macros);
				Iterator<MacroAction> iter = macros.iterator();
				logPrefix = "";
				macroLoop: while (iter.hasNext()) {
					{
						MacroAction macro = iter.next();
						executedCount += 1;

						this.currentMacro = macro;
						// A pending job stops the replay as Cancelled and has its pending flag
						// cleared; the finally block still reports progress and finishes.
						if (job.getPending()) {
							setResult(CheckResult.Cancelled);
							job.setPending(false);
							return;
						}

						if (!macro.isSamePage()) {
							executedSteps += 1;
							logPrefix = "step " + executedSteps + "/" + visibleMacros + ": ";
							logInfo(logPrefix + macro);
						}

						MacroAction.Type macroType = macro.getType();
						// skip macros that were already executed as pending macros
						List<MacroAction> pendings = fetcher.getMacros();
						for (int pending = 0; pending < pendings.size(); pending++) {
							MacroAction nextPending = pendings.get(pending);
							if (macroType != nextPending.getType()) {
								continue;
							}

							if (nextPending.equals(macro)) {
								logInfo("ignoring pending macro as it was executed already: "
										+ nextPending);
								pending++;
								pendings.subList(0, pending).clear();
								continue macroLoop;
							}

							if (macroType.isFormSubmit()) {
								HtmlForm nextForm = buildFormData(macro);
								HtmlForm senti = buildFormData(nextPending);
								BestUrlMatch matcher = new BestUrlMatch(senti);
								matcher.choose(Collections.singletonList(nextForm));
								double score = matcher.getScore();
								logInfo("matching pending macro form with already excuted macro: "
										+ score);
								if (score >= 0.5) {
									// remove all pending macros up to this one
									pending++;
									pendings.subList(0, pending).clear();
									continue macroLoop;
								}
							}

						}

						String domain = macro.getTarget() != null ? TextUtils2.getMainDomain(macro.getTarget()) : null;

						switch (macroType) {
						case Address:
							// Navigation is skipped when the fetcher is already at the target url.
							if (!TextUtils2.equalsNullSafe(fetcher.getCurrentUrl(), macro.getTarget())) {
								log.logStep("address", executedSteps, visibleMacros, macro.getTarget());
								fetcher.navigate(macro.getTarget());
							}
							break;
						case Link:
							// Only the first line of the link text is logged, because each line
							// break is removed together with the text that follows it.
							String msg = macro.getData().replaceAll("(\r|\n).*", "");
							log.logStep("link", executedSteps, visibleMacros, msg);
							executeLinkAction(macro);
							break;
						case FormGet:
						case FormPost:
							log.logStep("form", executedSteps, visibleMacros, domain);
							executeFormAction(macro);
							break;
						case Login:
							log.logStep("login", executedSteps, visibleMacros, domain);
							executeFormAction(macro);
							break;
						case InputChange:
							logInfo("javascript action: changing input");
							executeJsAction(macro);
							break;
						case Click:
							logInfo("javascript action: clicking");
							executeJsAction(macro);
							break;
						case Redirect:
							break;
						default:
							throw new Error("unknown");
						}
					}
				} // while_macros

				// The content is cached under the job id with the current time; a caching failure
				// is only logged and the content is still checked.
				String content = fetcher.getContent();
				if (content != null) {
					try {
						matchConfig.put(String.valueOf(job.getId()), content,
								System.currentTimeMillis());
					} catch (Exception e) {
						Logger2.logError(289423489L, "save cache", e);
					}
				}

				// calculate and notify result
				checkContent(content);

			} catch (MacroException ex) {
				log.logError("masterkey_required", null);
				setResult(CheckResult.MasterkeyRequired);
			} catch (TimeoutException te) {
				onTimeout(logPrefix, te);
			} catch (RedirectException e) {
				onRedirect(logPrefix, e, executedCount);
			} catch (HttpStatusException e) {
				onHttpError(logPrefix, e);
			} catch (SessionException e) {
				log.logError("error", e);
				setResult(CheckResult.Error);
				logWarning(logPrefix, e);
			} catch (CertPathValidatorException e) {
				onCertificateError(logPrefix, e);
			} catch (SSLHandshakeException e) {
				onCertificateError(logPrefix, e);
			} catch (CertificateMismatchException e) {
				onSslError(logPrefix, e);
			} catch (IOException e) {
				onIoError(logPrefix, e);
			} catch (RuntimeException re) {
				// Wrapped causes are unwrapped so redirects, timeouts and certificate errors get
				// their own handlers; the URISyntaxException wrapped by the query parsers ends up
				// in onError.
				Throwable cause = re;
				if (re.getCause() != null) {
					cause = re.getCause();
					if (cause instanceof RedirectException) {
						onRedirect(logPrefix, (RedirectException) cause, executedCount);
					} else if (cause instanceof TimeoutException) {
						onTimeout(logPrefix, (TimeoutException) cause);
					} else if (cause instanceof CertificateException) {
						onCertificateError(logPrefix, (CertificateException) cause);
					} else {
						onError(logPrefix, cause);
					}
				} else {
					onError(logPrefix, cause);
				}
			} catch (Throwable t) {
				onError(logPrefix, t);
			} finally {
				notifyProgress(1.0);
				this.currentMacro = null;
				finish();
			}
		} catch (Throwable ex) {
			// Catches anything thrown by the handlers or by finish, so run never throws out of the
			// executor once the result has been created.
			Logger2.logError(890808352L, "exception22", ex);
		}
	}

	@Override
	public void notifyProgress(double percent) {
		if (progressListener == null) {
			return;
		}

		// Each macro is treated as one segment of totalSteps + 1. For example, totalSteps 4,
		// executedCount 2 and percent 0.5 give 1.5 / 5 = 0.3, and completing all four macros with
		// percent 1.0 gives 4 / 5 = 0.8.
		double base = (executedCount + percent - 1) / (totalSteps + 1.);
		// progressComplete is set the first time the base reaches 1.0.
		if (base >= 1.0 && !this.progressComplete) {
			this.progressComplete = true;
			progressListener.onRangeChanged(percent, base);
		}

		progressListener.onRangeChanged(percent, base);
		return;
	}

	public static String actionUrl(MacroAction action) {
		// Gives the url a macro leads to. Link and form macros resolve their target against the
		// origin page, Address and Redirect use the target as it is, and in-page macros return the
		// page they were recorded on.
		switch (action.getType()) {
		case Address:
			return action.getTarget();
		case Redirect:
			return action.getTarget();
		case Link:
		case FormGet:
		case FormPost:
		case Login:
			return TextUtils2.resolveUrl(action.getOriginUrl(), action.getTarget());

		case InputChange:
		case Click:
		case HttpAuth: // auth
		case TrustCert: // trustcert
			return action.getOriginUrl();
		}
		throw new Error("unknown case: " + action.getType());
	}

	public static String trimWhitespace(String str) {
		// Trims leading and trailing whitespace, including line breaks, but keeps inner
		// whitespace; a null argument throws.
		return str.replaceAll("^[\\s\\r\\n]+", "").replaceAll("[\\s\\r\\n]+$", "");
	}

}
