/*
 * Records a user's browsing as an ordered list of MacroActions. recordMacro appends same-page
 * actions at once and holds a page-changing action in pending until onNewPage confirms that a new
 * page loaded. Back navigation and refresh trim the list to the page the browser returns to, with
 * findPageIndex locating that page by URL. buildMacroList produces the final chain: extras first,
 * ignored actions dropped when any active one exists, and an Address ensured at the start of the
 * recorded part.
 */
package me.weltevo.macros;

import app.match.SearchEngineDetector;
import app.util.Logger2;
import app.util.TextUtils2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.List;

public class MacroRecorder implements Serializable {

	/**
	 * When false, describe hides input changes and clicks.
	 */
	public boolean recordInputs;
	/**
	 * Set before a back navigation and consumed by the next recordMacro or onNewPage.
	 */
	public boolean goingBack;
	
	public SearchEngineDetector urlGroups = new SearchEngineDetector();
	public final List<MacroAction> macros = new ArrayList<MacroAction>();
	/**
	 * A HashSet, so extras that are equal under MacroAction.equals collapse, and their order is
	 * not kept.
	 */
	public final Collection<MacroAction> extras = new HashSet<>();
	/**
	 * Page-changing action waiting for its new page; onNewPage commits it to macros, and a
	 * following action may discard or replace it.
	 */
	public MacroAction pending;

	public RecordMode mode = RecordMode.Auto;
	
	/**
	 * Mutates and returns the same list; an empty list is logged and left empty, and otherwise the
	 * inserted Address loads the first action's origin page.
	 */
	public static List<MacroAction> ensureStartAddress(List<MacroAction> macros) {
		if (macros.isEmpty()) {
			Logger2.logError(2389252L, "no macros", new EmptyStackException());
			return macros;
		}
		MacroAction first = macros.get(0);
		if (first.getType() != MacroAction.Type.Address) {
			MacroAction startAddress = new MacroAction(MacroAction.Type.Address, first.getOriginUrl());
			macros.add(0, startAddress);
		}
		return macros;
	}
	
	public void addExtra(MacroAction extra) {
		extras.add(extra);
	}
	
	/**
	 * Returns the index just before the last page-changing action, so goBackTo's truncateTo(index
	 * + 1) removes that action and everything after it; with [Address, Link, Click] where only
	 * Click stays on the page, it returns 0.
	 */
	public final int findLastPageBreak() {
		for (int i = macros.size() - 1; i >= 0; i--) {
			MacroAction macro = macros.get(i);
			if (!macro.isSamePage()) {
				return i - 1;
			}
		}
		return -1;
	}
	
	/**
	 * Scans backwards; after a run of actions recorded on the URL, the first earlier non-matching
	 * action returns the run's first index. For example, origins p, q, q with url q give 1.
	 * Otherwise the latest action whose target is the URL wins, and -1 means no match.
	 */
	public final int findPageIndex(String url) {
		boolean foundOriginPage = false;
		for (int i = macros.size() - 1; i >= 0; i--) {
			MacroAction action = macros.get(i);
			debug(action.getOriginUrl() + " origin matches " + url + "? (" + i + ")");
			if (urlsMatch(action.getOriginUrl(), url)) {
				foundOriginPage = true;
			} else if (foundOriginPage) {
				return i + 1;
			}
			debug(action.getTarget() + " matches " + url + "? (" + i + ")");
			if (urlsMatch(url, action.getTarget())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * typeNames must have one entry per Type ordinal. The pending action is shown in brackets, and
	 * a domain is shown only when it differs from the previously shown action's.
	 */
	public String describe(String[] typeNames) {
		StringBuilder chain = new StringBuilder(40);
		List<MacroAction> actions = new ArrayList<>(macros);
		if (pending != null) {
			actions.add(pending);
		}
		boolean first = true;
		String lastGroup = null;
		for (MacroAction action : actions) {
			if (action.isIgnore()) {
				continue;
			}
			if (!recordInputs && (action.getType() == MacroAction.Type.InputChange ||
						action.getType() == MacroAction.Type.Click)) {
				continue;
			}
			// Only clicks whose data contains "phase=3" are shown.
			if (action.getType() == MacroAction.Type.Click && !TextUtils2.containsIgnoreNull(action.getData(), "phase=3")) {
				continue;
			}
			if (action.getType() == MacroAction.Type.Redirect) {
				continue;
			}
			if (action == pending) {
				chain.append(" [");
			}
			if (!first) {
				chain.append(" \u2192 ");
			} else {
				first = false;
			}
			chain.append(typeNames[action.getType().ordinal()]);
			String actionGroup = TextUtils2.getMainDomain(action.getTarget());
			if (actionGroup != null && (lastGroup == null || !actionGroup.equalsIgnoreCase(lastGroup))) {
				chain.append(" (");
				chain.append(actionGroup);
				chain.append(")");
			}
			if (action == pending) {
				chain.append("]");
			}
			lastGroup = actionGroup;
		}
		return chain.toString();
	}

	public List<MacroAction> buildMacroList() {
		List<MacroAction> allMacros = macros;
		List<MacroAction> result = new ArrayList<>(allMacros.size() + extras.size());
		result.addAll(extras);
		boolean hasNonIgnoredMacros = hasActiveMacros();
		// When every recorded action is ignored and the last one navigated to a non-search URL, an
		// Address to that URL is added to a copy, leaving macros unchanged.
		if (!hasNonIgnoredMacros && !allMacros.isEmpty()) {
			// append an address action for the target of the last link or redirect
			MacroAction lastMacro = allMacros.get(allMacros.size() - 1);
			if (lastMacro.getType() == MacroAction.Type.Link || lastMacro.getType() == MacroAction.Type.Redirect) {
				if (!urlGroups.isSearchUrl(lastMacro.getTarget())) {
					MacroAction endMacro = new MacroAction(MacroAction.Type.Address, lastMacro.getTarget());
					allMacros = new ArrayList<>(allMacros);
					allMacros.add(endMacro);
					hasNonIgnoredMacros = true;
				}
			}
		}
		List<MacroAction> filtered = new ArrayList<MacroAction>(allMacros.size());
		for (MacroAction macro : allMacros) {
			// Ignored actions are kept when nothing else is active, so the chain is not emptied.
			if (hasNonIgnoredMacros && macro.isIgnore()) {
				continue;
			}
			filtered.add(macro);
		}
		// Only the recorded part gets the start Address; extras are placed before it, so the
		// result's first element may be an extra.
		ensureStartAddress(filtered);
		result.addAll(filtered);
		return result;
	}

	/**
	 * Keeps the list up to and including the last page-changing action before the found page. When
	 * the page is not found, or is found at index 0, index ends at 0 and the whole list is
	 * cleared.
	 */
	public final void rewindToPage(String url) {
		pending = null;
		goingBack = false;
		int index = findPageIndex(url);
		index--;
		if (index == -2) {
			index = -1;
		}
		while (index >= 0) {
			MacroAction macro = macros.get(index);
			if (!macro.isSamePage()) {
				break;
			}
			index--;
		}
		index++;
		truncateTo(index);
	}

	public final void goBackTo(String url) {
		goingBack = false;
		int index = findPageIndex(url);
		// When the URL is not recorded, the recorder falls back to cutting at the last page
		// change.
		if (index == -1) {
			index = findLastPageBreak();
			debug("going back to last " + url + " -> " + index);
		} else {
			debug("going back to " + url + " -> " + index);
		}
		truncateTo(index + 1);
		pending = null;
	}

	/**
	 * Looks only at committed actions, not at pending.
	 */
	public final boolean hasActiveMacros() {
		for (MacroAction macro : macros) {
			if (macro.isIgnore()) {
				continue;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * In Auto mode, a start address is needed only if a non-ignored Address was recorded.
	 */
	public boolean needsStartAddress() {
		switch (mode) {
		case On:
			return true;
		case Off:
			return false;
		case Auto:
			for (MacroAction macro : macros) {				
				if (macro.getType() == MacroAction.Type.Address && !macro.isIgnore()) {
					return true;
				}
			}
			return false;
		default:
			throw new Error("invalid case");
		}
	}
	
	public final void debug(String message) {
		if (Logger2.isEnabled()) {
			java.util.logging.Logger logger = java.util.logging.Logger.getLogger("weltevo::macros");
			logger.info(message);
		}
	}

	public void recordMacro(MacroAction macro) {
		// Going back drops the last recorded action, but never the only one, which is logged
		// instead.
		if (goingBack) {
			if (macros.size() == 1) {
			   Logger2.logError(2342823961L, "removing address at 1 ", null);
			}
			if (macros.size() > 1) {
				macros.remove(macros.size() - 1);
			}
			goingBack = false;
		}
		// A pending link that was never followed by a new page is discarded.
		if (pending != null && pending.getType() == MacroAction.Type.Link) {
			debug("removing link that did not change the page");
			pending = null;
		}
		String lastGroup = urlGroups.detect(macro.getUrl());
		macro.setGroup(lastGroup);
		// In Auto mode, without an active Address, actions on search-engine pages are still
		// recorded but marked ignored.
		if (mode == RecordMode.Auto && !needsStartAddress() && urlGroups.isSearchEngineName(lastGroup)) {
			macro.setIgnore(true);
			debug("ignoring macro: " + macro);
		}
		if (macro.isSamePage()) {
			macros.add(macro);
			debug("adding macro as same page: " + macro);
		} else {
			pending = macro;
		}
		logState();
	}

	/**
	 * Commits the pending action as page-changing, unless the recorder is going back, in which
	 * case it trims the list instead.
	 */
	public void onNewPage(String url) {
		debug("on new page: " + url);
		if (goingBack) {
			goBackTo(url);
		} else {
			if (pending != null) {
				pending.setSamePage(false);
				macros.add(pending);
				pending = null;
			}
		}
		logState();
	}

	public void onRefresh(String url) {
		rewindToPage(url);
	}

	public final void logState() {
		debug("=== Macros ===");
		for (MacroAction macro : macros) {
			debug(macro.toString());
		}
		debug("pending: " + pending);
	}

	/**
	 * Stops at index 1, so the first action is never removed even if it is a click.
	 */
	public void removeTrailingClicks() {
		debug("Removing last click from: ");
		for (int i = macros.size() - 1; i > 0; i--) {
			MacroAction macro = macros.get(i);
			if (macro.getType() != MacroAction.Type.Click) {
				break;
			}
			macros.remove(i);
		}
	}

	/**
	 * index must not be negative; goBackTo and rewindToPage always pass at least 0.
	 */
	public final void truncateTo(int index) {
		while (index < macros.size()) {
			macros.remove(index);
		}
	}

	public void setRecordInputs(boolean recordNavigation) {
		this.recordInputs = recordNavigation;
	}

	public void setGoingBack(boolean goingBack) {
		this.goingBack = goingBack;
	}

	public final boolean urlsMatch(String x, String y) {
		if (x == null || y == null) {
			return x == null && y == null;
		}
		if (!x.endsWith("/") ^ !y.endsWith("/")) {
			if (!x.endsWith("/")) {
				x += "/";
			} else {
				y += "/";
			}
		}
		return x.equals(y);
	}

	/**
	 * On always requires a start address, Off never does, and Auto decides from the recorded
	 * actions.
	 */
	public static enum RecordMode {
		Auto, On, Off;
	}

}
