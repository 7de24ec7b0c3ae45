/*
 * Defines a fixed set of placeholder attributes, each with a name, a bit flag and sensitive and
 * mandatory markers, and maps numeric check cases to the attributes a check of that kind provides.
 * attributesFor builds the ordered attribute list for a case, while isValidCase and isErrorCase
 * classify case numbers independently of it. getTitle and getDescription turn an attribute into
 * display text by comparing its name with the static constants, and describe and describeAll join
 * that text for one attribute or a whole collection.
 */
package me.weltevo.tasker;

import android.content.Context;

import app.util.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TrackerAttributes {
	public static class Attribute {
		public Attribute(String name, boolean sensitive, boolean mandatory, long flags) {
			this.name = name;
			this.sensitive = sensitive;
			this.mandatory = mandatory;
			this.flags = flags;
		}
		
		/**
		 * An attribute that is mandatory and not sensitive matches any mask, even 0; any other
		 * attribute matches only when the mask shares a bit with its own flag, so text (flag 16)
		 * matches 48 but not 32.
		 */
		public boolean appliesTo(long flagsToCheck) {
			if (!sensitive && mandatory) return true;
			return (flagsToCheck & flags) != 0;
		}
		
		public boolean sensitive;
		public boolean mandatory;
		public long flags;
		public String name;
	}
	
	/**
	 * Each flag is a distinct power of two from 1 to 131072, except that result and resultAlt
	 * share the value 512.
	 */
	public static final Attribute trackerId;
	public static final Attribute trackerName;
	public static final Attribute versionId;
	public static final Attribute unseen;
	public static final Attribute text;
	public static final Attribute change;
	public static final Attribute diffHtml;
	public static final Attribute inserted;
	public static final Attribute removed;
	public static final Attribute result;
	public static final Attribute resultAlt;
	public static final Attribute duration;
	public static final Attribute finalUrl;
	public static final Attribute repeated;
	public static final Attribute cookies;
	public static final Attribute cookieStore;
	public static final Attribute log;
	public static final Attribute number;
	public static final Attribute guid;
	
	static {
		trackerId = new Attribute("%watrackerid", false, true, 1);
		trackerName = new Attribute("%watrackername", true, true, 2);
		versionId = new Attribute("%waversionid", false, true, 4);
		unseen = new Attribute("%waunseen", false, true, 8);
		text = new Attribute("%watext", true, false, 16);
		change = new Attribute("%wachange", false, true, 32);
		diffHtml = new Attribute("%wadiffhtml", true, false, 64);
		inserted = new Attribute("%wainserted", true, false, 128);
		removed = new Attribute("%waremoved", true, false, 256);
		result = new Attribute("%waresult", false, true, 512);
		// Same name and flag as result, differing only in being sensitive; because text lookups
		// compare names, it gets the same title and description as result.
		resultAlt = new Attribute("%waresult", true, true, 512);
		duration = new Attribute("%waduration", true, true, 1024);
		finalUrl = new Attribute("%wafinalurl", true, false, 2048);
		repeated = new Attribute("%warepeated", false, true, 4096);
		cookies = new Attribute("%wacookies", true, false, 8192);
		cookieStore = new Attribute("%wacookiestore", true, false, 16384);
		log = new Attribute("%walog", true, false, 32768);
		number = new Attribute("%wanumber", true, false, 65536);
		guid = new Attribute("%waguid", true, false, 131072);
	}
		
	/**
	 * Produces the title and description on two lines; an attribute whose name matches no constant
	 * yields two empty strings, i.e. just a newline.
	 */
	public static final String describe(Attribute a, Context c) {
		return getTitle(a, c) + "\n" + getDescription(a, c);
	}
	
	/**
	 * Each entry has three lines (raw name, title, description) and entries follow the
	 * collection's iteration order.
	 */
	public static final String[] describeAll(Context c, Collection<Attribute> attributes) {
		List<String> tmp = new ArrayList<String>(attributes.size());
		for (Attribute a : attributes) {
			tmp.add(a.name + "\n" + describe(a, c));
		}
		return tmp.toArray(new String[0]);
	}
	
	/**
	 * Lookup is by name, not by object identity, so any Attribute carrying a known name resolves
	 * to that text; names matching no constant return an empty string.
	 */
	public static final String getDescription(Attribute a, Context c) {
		if (TrackerAttributes.trackerId.name.equals(a.name)) {
			return "A number to identify the tracker.";
		}
		// This test starts a new if chain, but since names differ it behaves like the else-if
		// branches below it.
		if (TrackerAttributes.guid.name.equals(a.name)) {
			return "An identification text for the tracker that will still be valid after migrating the data to a different Android device";
		}
		else if (TrackerAttributes.trackerName.name.equals(a.name)) {
			return "The name given to the tracker.";
		}
		else if (TrackerAttributes.versionId.name.equals(a.name)) {
			return "A number to identify the new content.";
		}
		else if (TrackerAttributes.unseen.name.equals(a.name)) {
			return "How many new versions of a tracker you have not yet looked at.";
		}
		else if (TrackerAttributes.change.name.equals(a.name)) {
			return "The percent of change as a number between 0 (practically no change) and 100 (everything changed).";
		}
		else if (TrackerAttributes.text.name.equals(a.name)) {
			return "The text of the latest revision.";
		}
		else if (TrackerAttributes.diffHtml.name.equals(a.name)) {
			return "The changes in HTML code.";
		}
		else if (TrackerAttributes.inserted.name.equals(a.name)) {
			return "The text that was added.";
		}
		else if (TrackerAttributes.removed.name.equals(a.name)) {
			return "The text that was removed.";
		}
		else if (TrackerAttributes.result.name.equals(a.name)) {
			return "The result: unchanged, changed, tnf (target not found), unreachable, error, pwneeded (Master-Password must be entered), offline, servererror, wificheckin";
		}
		else if (TrackerAttributes.duration.name.equals(a.name)) {
			return "The amount of milliseconds the execution of tracker took.";
		}
		else if (TrackerAttributes.finalUrl.name.equals(a.name)) {
			return "The resulting address of the webpage where the tracker looks for changes.";
		}
		else if (TrackerAttributes.repeated.name.equals(a.name)) {
			return "How many times in a row the current checkresult has occurred.";
		}
		else if (TrackerAttributes.cookies.name.equals(a.name)) {
			return "Cookies in the form of name=val;name2=val2";
		}
		else if (TrackerAttributes.cookieStore.name.equals(a.name)) {
			return "Cookies in the form of name=val; Domain=server.com; Secure, name2=val2; Domain=.sub.server.com; Path=/";
		}
		else if (TrackerAttributes.log.name.equals(a.name)) {
			return "The log entries of the execution as text.";
		}
		else if (TrackerAttributes.number.name.equals(a.name)) {
			return "The number condition for the change notification if the number condition is used, for example the price of a product.";
		}
		else {
			return "";
		}
	}
	
	/**
	 * Uses the same name comparisons as getDescription; ret starts empty, so an unmatched name
	 * yields an empty title.
	 */
	public static String getTitle(Attribute a, Context context) {
		String ret = "";
		if (TrackerAttributes.trackerId.name.equals(a.name)) {
			ret = "Tracker ID";
		}
		else if (TrackerAttributes.guid.name.equals(a.name)) {
			ret = "Global ID";
		}
		else if (TrackerAttributes.trackerName.name.equals(a.name)) {
			ret = "Tracker Name";
		}
		else if (TrackerAttributes.versionId.name.equals(a.name)) {
			ret = "Version ID";
		}
		else if (TrackerAttributes.unseen.name.equals(a.name)) {
			ret = "Number of unseen revisions";
		}
		else if (TrackerAttributes.change.name.equals(a.name)) {
			ret = "Change";
		}
		else if (TrackerAttributes.text.name.equals(a.name)) {
			ret = "New Content";
		}
		else if (TrackerAttributes.diffHtml.name.equals(a.name)) {
			ret = "HTML Diff";
		}
		else if (TrackerAttributes.inserted.name.equals(a.name)) {
			ret = "Added Content";
		}
		else if (TrackerAttributes.removed.name.equals(a.name)) {
			ret = "Deleted Content";
		}
		else if (TrackerAttributes.result.name.equals(a.name)) {
			ret = "Check Result";
		}
		else if (TrackerAttributes.duration.name.equals(a.name)) {
			ret = "Execution duration";
		}
		else if (TrackerAttributes.finalUrl.name.equals(a.name)) {
			ret = "Final URL";
		}
		else if (TrackerAttributes.repeated.name.equals(a.name)) {
			ret = "Result repetition";
		}
		else if (TrackerAttributes.cookies.name.equals(a.name)) {
			ret = "Cookies";
		}
		else if (TrackerAttributes.cookieStore.name.equals(a.name)) {
			ret = "Cookies with attributes";
		}
		else if (TrackerAttributes.log.name.equals(a.name)) {
			ret = "Log";
		}
		else if (TrackerAttributes.number.name.equals(a.name)) {
			ret = "Watched Number";
		}
		return ret;
	}
	
	/**
	 * Builds the list in a fixed order: identity attributes, then version, result, web-contact
	 * attributes, unseen count, then content attributes.
	 */
	public static final Collection<Attribute> attributesFor(int checkCase) {
		List<Attribute> ret = new ArrayList<Attribute>();
		boolean isContentChangedCase = false;
		boolean isWebContactCase = false;
		// Cases 100 to 102 fall through and set both flags, 103 to 105 and 500 set only the
		// web-contact flag, and 6 and 501 to 510 return the empty list at once; every other value,
		// including 1 to 5, 7 and unknown numbers, reaches the common code below.
		switch (checkCase) {
		case 100:
		case 101:
		case 102:
			isContentChangedCase = true;
			// fall through
		case 103:
		case 104:
		case 105:
		case 500:
			isWebContactCase = true;
			break;
			
		case 6:
			return ret;
			
		case 501:
		case 502:
			return ret;
		case 503:
		case 504:
		case 505:
		case 506:
			return ret;
		case 507:
		case 508:
		case 509:
		case 510:
			return ret;
		}
		
		// Every non-empty result starts with these three attributes.
		ret.add(trackerId);
		ret.add(guid);
		ret.add(trackerName);
		// Example: case 2 is neither content-changed nor listed here, so it gets trackerId, guid,
		// trackerName, repeated and unseen only.
		if (isContentChangedCase || checkCase == 1 || checkCase == 3 || checkCase == 4 
				|| checkCase == 500) ret.add(versionId);
		// Only cases 103 and 104 expose the check result; 105 and 500 do not.
		if (checkCase == 103 || checkCase == 104) ret.add(result);
		if (isWebContactCase) {
			ret.add(repeated);
			ret.add(duration);
			ret.add(finalUrl);
			ret.add(cookies);
			ret.add(cookieStore);
			ret.add(log);
			ret.add(number);
		}
		else if (checkCase == 2 || checkCase == 5) {
			ret.add(repeated);
		}
		ret.add(unseen);
		// Case 500 is not a content-changed case, so text is added here and never again below;
		// cases 100 to 102 get text in the next block instead.
		if (checkCase == 500) {
			ret.add(text);
		}
		// Example: case 101 yields trackerId, guid, trackerName, versionId, the seven web-contact
		// attributes, unseen, then text, change, diffHtml, inserted and removed, nineteen in all.
		if (isContentChangedCase) {
			ret.add(text);
			ret.add(change);
			ret.add(diffHtml);
			ret.add(inserted);
			ret.add(removed);
		}
		return ret;
	}
	
	/**
	 * Only 6 and 503 to 508 are invalid; every other listed case and every unlisted value counts
	 * as valid.
	 */
	public static boolean isValidCase(int checkCase) {
		switch (checkCase) {
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
			return true;
			
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
			return true;
			
		case 6:
			return false;
		
		case 500:
			return true;
			
		case 501:
		case 502:
			return true;
			
		case 503:
		case 504:
		case 505:
		case 506:
			return false;
			
		case 507:
		case 508:
			return false;
			
		case 509:
		case 510:
			return true;
			
		default: 
			// An unlisted case is logged with an exception carrying its number, then accepted
			// rather than rejected.
			Logger2.logError(186206238052L, "unknown case", new RuntimeException("case: " + checkCase));
			return true;
		}
	}
	
	/**
	 * Only 507 to 510 are error cases; of these, 509 and 510 also pass isValidCase while 507 and
	 * 508 do not, and attributesFor returns an empty list for all four.
	 */
	public static boolean isErrorCase(int checkCase) {
		switch (checkCase) {
		case 507:
		case 508:
		case 509:
		case 510:
			return true;
		}
		return false;
	}
}
