/*
 * Serializable description of a query target that travels in a Bundle. It holds a bitmask of
 * selected output variables, a subscription type, an optional job matcher, a text query with flag
 * bits, and an action value with its arguments. It also handles %variables: getVariables collects
 * the variable names used in the argument overwrite texts and in a selector query, and maps each
 * name to an extra key. replaceInText and its two wrappers substitute a value for one exact
 * variable name.
 */
package me.weltevo.tasker;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.weltevo.Query;
import me.weltevo.exe.ExecutionEnv;
import me.weltevo.jobs.IJobMatcher;
import me.weltevo.jobs.Job;
import me.weltevo.jobs.JobSelector;

public class QueryTarget implements Serializable {
	
	private static final long serialVersionUID = 5286961806549670169L;
	
	/**
	 * Bitmask tested by each TrackerAttributes entry through appliesTo.
	 */
	private long varsSelected;
	
	private int subscriptionType;
	private IJobMatcher jobMatcher;
	
	private String textQuery;
	/**
	 * Bits are set with setFlag and read with hasFlag: bit 8 mirrors taskerEvent, and bits 2 and 1
	 * feed getQuery.
	 */
	private int flags;
	
	private Object actionValue;
	private Collection<ExecutionEnv.ParamSetting> arguments;
	
	private boolean taskerEvent;
	private long useId;
	
	// Tasker variable names like %myvar (no leading or trailing underscore)
	public static final Pattern variablePattern = Pattern.compile("%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]]");
	
	public boolean isFinalUrlSelected() { return TrackerAttributes.finalUrl.appliesTo(varsSelected); }
	public boolean isGuidSelected() { return TrackerAttributes.guid.appliesTo(varsSelected); }
	public boolean isLogSelected() { return TrackerAttributes.log.appliesTo(varsSelected); }
	public boolean isNumberSelected() { return TrackerAttributes.number.appliesTo(varsSelected); }
	public boolean isTrackerNameSelected() { return TrackerAttributes.trackerName.appliesTo(varsSelected); }
	public boolean isTextSelected() { return TrackerAttributes.text.appliesTo(varsSelected); }
	
	
	public boolean isInsertedSelected() { return TrackerAttributes.inserted.appliesTo(varsSelected); }
	public boolean isCookieStoreSelected() { return TrackerAttributes.cookieStore.appliesTo(varsSelected); }
	public boolean isCookiesSelected() { return TrackerAttributes.cookies.appliesTo(varsSelected); }
	public boolean isRemovedSelected() { return TrackerAttributes.removed.appliesTo(varsSelected); }
	public boolean isDiffHtmlSelected() { return TrackerAttributes.diffHtml.appliesTo(varsSelected); }
	public boolean isDurationSelected() { return TrackerAttributes.duration.appliesTo(varsSelected); }
	
	
	/**
	 * arguments must be set before this call, since the loop does not check for null. A variable
	 * found in several places keeps one entry in first-found order. The selector query is scanned
	 * only when it is neither exact-only nor match-all.
	 */
	public Map<String, String> getVariables() {
		Map<String, String> result = new LinkedHashMap<String, String>();
		
		for (ExecutionEnv.ParamSetting setting : arguments) {
			if (!setting.hasOverwriteWith())
				continue;
			result.putAll(extractVariables(setting.getOverwriteWith()));
		}
		
		IJobMatcher selector = jobMatcher;
		if (selector instanceof JobSelector) {
			JobSelector selector2 = ((JobSelector) selector);
			if (!selector2.isExactOnly() && !selector2.isMatchAll())
				result.putAll(extractVariables(selector2.getQuery()));
		}
		return result;
	}
	
	public static String toIdentifier(String name) {
		// Spaces become "__" and every other non-word character is dropped, so "%my var" becomes
		// "my__var".
		return name.replace(" ", "__").replaceAll("[^\\w]", "");
	}
	
	public static Map<String, String> extractVariables(String text) {
		
		// Null or empty text yields the shared immutable empty map, so callers must not add to it.
		if (text == null || text.length() <= 0)
			return Collections.emptyMap();
		
		Map<String,String> result = new LinkedHashMap<String, String>(4);
		Matcher m = variablePattern.matcher(text);
		
		while (m.find()) {
			String varName = m.group();
			String argName = varArgName(varName);
			result.put(varName, argName);
		}
		
		return result;
	}
	/**
	 * "%myvar" gives "me.weltevo.tasker.VAR_ARG_myvar".
	 */
	public static String varArgName(String varName) {
		return "me.weltevo.tasker.VAR_ARG_"
				+ toIdentifier(varName);
	}
	
	
	public JobSelector replaceInSelector(JobSelector selector, String varName, String value) {
		final String origQuery = selector.getQuery();
		final String patchedQuery = replaceInText(varName, value, origQuery);
		
		// The selector is reparsed, keeping its flags, only when the text really changed;
		// otherwise the same instance is returned.
		return !origQuery.equals(patchedQuery)
				? JobSelector.parse(patchedQuery, selector.getFlags())
				: selector;
	}
	
	public void replaceInSetting(ExecutionEnv.ParamSetting setting, String varName, String value) {
		String orig = setting.getOverwriteWith();
		String result = replaceInText(varName, value, orig);
		// Mutates the setting in place; a null overwrite text would fail inside replaceInText.
		setting.setOverwriteWith(result);
	}
	
	/**
	 * Only matches equal to varName are replaced, so with varName "%abc" the text "%abc %abcd"
	 * changes only the first match. Other matches are written back unchanged, which works because
	 * they contain no "$" or "\". The value is quoted so that such characters stay literal.
	 */
	public final String replaceInText(String varName, String value, final String origText) {
		final Matcher m = variablePattern.matcher(origText);
		StringBuffer result = new StringBuffer(origText.length() + 16);
		
		while (m.find()) {
			String variable = m.group();
			if (variable.equals(varName)) {
				m.appendReplacement(result, Matcher.quoteReplacement(value));
			} else {
				m.appendReplacement(result, variable);
			}
		}
		m.appendTail(result);
		
		return result.toString();
		
	}
	
	public void setActionValue(Object actionValue) {
		this.actionValue = actionValue;
	}
	public void setArguments(Collection<ExecutionEnv.ParamSetting> arguments) {
		this.arguments = arguments;
	}
	public void setFlag(int flag, boolean value) {
		// Sets or clears every bit of flag in one step.
		this.flags = value
				? flags | flag
				: flags & ~flag;
	}
	public void setJobMatcher(IJobMatcher jobMatcher) {
		this.jobMatcher = jobMatcher;
	}
	public void setTextQuery(String textQuery) {
		this.textQuery = textQuery;
	}
	public void setSubscriptionType(int subscriptionType) {
		this.subscriptionType = subscriptionType;
	}
	public void setTaskerEvent(boolean taskerEvent) {
		// Records the state both as bit 8 and in the field; isTaskerEvent accepts either.
		setFlag(8, taskerEvent);
		this.taskerEvent = taskerEvent;
	}
	public void setUseId(long useId) {
		this.useId = useId;
	}
	public void setVarsSelected(long varsSelected) {
		this.varsSelected = varsSelected;
	}
	
	public boolean matchesJob(Job job) {
		// A null matcher accepts every job.
		return jobMatcher == null || jobMatcher.matches2(job);
	}
	
	public Object getActionValue() {
		return actionValue;
	}
	public Collection<ExecutionEnv.ParamSetting> getArguments() {
		return arguments;
	}
	public IJobMatcher getJobMatcher() {
		return jobMatcher;
	}
	public Query getQuery() {
		// Builds a new Query on each call from textQuery and flag bits 2 and 1.
		return new Query(textQuery,
				hasFlag(2),
				hasFlag(1));
	}
	public int getSubscriptionType() {
		return subscriptionType;
	}
	
	public long getUseId() {
		return useId;
	}
	
	public long getVarsSelected() {
		return varsSelected;
	}
	
	public boolean hasFlag(int flag) {
		return (flag & flags) != 0;
	}
	
	public boolean isSpecialType() {
		// Half-open ranges: 500 to 599 here, 100 to 199 below.
		return subscriptionType >= 500
				&& subscriptionType < 600;
	}
	public boolean isEventType() {
		return subscriptionType >= 100
				&& subscriptionType < 200;
	}
	
	public boolean isTaskerEvent() {
		return taskerEvent || hasFlag(8);
	}
	
}
