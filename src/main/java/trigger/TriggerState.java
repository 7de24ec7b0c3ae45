package trigger;

import java.io.Serializable;

import me.weltevo.jobs.Job;

/**
 * A tracker's change triggers while they are edited: which kinds of change alert, the minimum
 * change, the must-contain / must-not-contain words and the number range.
 */
public class TriggerState implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int ADDITIONS = 1;
	public static final int DELETIONS = 2;
	public static final int REPLACEMENTS = 4;
	public static final int REVERSIONS = 8;
	public static final int IGNORE_VERSION_IF_FAILS = 16;
	public static final int WHITELIST_INVERSE = 32;
	public static final int BLACKLIST_INVERSE = 64;

	private int flags = ADDITIONS | DELETIONS | REPLACEMENTS | REVERSIONS;
	private double minimumChange = -1;
	private String whitelist;
	private String blacklist;
	private String numberRange;

	public TriggerState() {
	}

	public TriggerState(Job job) {
		copyFrom(job);
	}

	public void copyFrom(Job job) {
		flags = 0;
		setFlag(ADDITIONS, job.getAlertAdditions());
		setFlag(DELETIONS, job.getAlertDeletions());
		setFlag(REPLACEMENTS, job.getAlertReplacements());
		setFlag(REVERSIONS, job.getAlertReversions());
		setFlag(IGNORE_VERSION_IF_FAILS, job.getIgnoreVersionIfFails());
		setFlag(WHITELIST_INVERSE, job.getWhitelistInverse());
		setFlag(BLACKLIST_INVERSE, job.getBlacklistInverse());
		minimumChange = job.getMinimumChange();
		whitelist = job.getWhitelist();
		blacklist = job.getBlacklist();
		numberRange = job.getNumberMatching();
	}

	public void applyTo(Job job) {
		job.setAlertAdditions(hasFlag(ADDITIONS));
		job.setAlertDeletions(hasFlag(DELETIONS));
		job.setAlertReplacements(hasFlag(REPLACEMENTS));
		job.setAlertReversions(hasFlag(REVERSIONS));
		job.setIgnoreVersionIfFails(hasFlag(IGNORE_VERSION_IF_FAILS));
		job.setWhitelistInverse(hasFlag(WHITELIST_INVERSE));
		job.setBlacklistInverse(hasFlag(BLACKLIST_INVERSE));
		job.setMinimumChange(minimumChange);
		job.setWhitelist(whitelist);
		job.setBlacklist(blacklist);
		job.setNumberMatching(numberRange);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public void setFlag(int flag, boolean set) {
		flags = set ? flags | flag : flags & ~flag;
	}

	/** Percent; -1 when not set. */
	public double getMinimumChange() {
		return minimumChange;
	}

	public void setMinimumChange(double minimumChange) {
		this.minimumChange = minimumChange;
	}

	public String getWhitelist() {
		return whitelist;
	}

	public void setWhitelist(String whitelist) {
		this.whitelist = whitelist;
	}

	public String getBlacklist() {
		return blacklist;
	}

	public void setBlacklist(String blacklist) {
		this.blacklist = blacklist;
	}

	/** The number range as NumberRange.toJson gives it, or null. */
	public String getNumberRange() {
		return numberRange;
	}

	public void setNumberRange(String numberRange) {
		this.numberRange = numberRange;
	}
}
