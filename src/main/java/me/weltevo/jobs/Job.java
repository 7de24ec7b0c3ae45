/*
 * Holds the settings and check state of one job: the address and CSS selector it targets, many
 * boolean options, notification and alert switches, and the outcome history of its checks.
 * encodeFlags packs the boolean options into one long bit mask and applyFlags reads the same
 * layout back, so the two must change together. recordCheckResult updates the failure or success
 * time and a repetition counter, which isRepetitionReached and hasRepeatedError read. Transient
 * fields hold runtime scheduling state and are lost on serialization. Equality and hashing use
 * only the id, while sorting uses ordinal then id.
 */
package me.weltevo.jobs;

import java.io.Serializable;
import java.net.URL;
import java.util.UUID;

import me.weltevo.scheduler.TimePeriod;

import app.util.TextUtils2;

import app.html.ConnectionSpeed;

import compare.ComparisonOptions;

import check.Checkable;

public class Job
        implements Checkable, Serializable, Comparable<Job>, Cloneable {
   /**
    * Fixed serial version; changing it makes Job objects serialized earlier unreadable.
    */
   private static final long serialVersionUID = 86176579629797506L;

    /**
     * Packs the job's settings into a bit mask; {@link #applyFlags(Job, long)} reads it back.
     */
    public static long encodeFlags(Job job) {
        // Bit positions do not follow getter order; notificationOnUnreachable, for example, sits
        // at 0x800000. With the constructor's defaults, realWebBrowser, caseInsensitive,
        // ignoreWhitespace, notificationOnChange and notificationOnError contribute 0x10 | 0x40 |
        // 0x80 | 0x2000 | 0x4000 = 0x60D0.
        long flags = 0;

        if (job.getSearchHTML()) flags |= 0x00000002;
        if (job.getDeactivated()) flags |= 0x00000001;
        if (job.getIgnoreOtherNumbers()) flags |= 0x00000004;
        if (job.getIgnoreVersionIfFails()) flags |= 0x00000008;
        if (job.getRealWebBrowser()) flags |= 0x00000010;
        if (job.getIgnoreLinesOrder()) flags |= 0x00000020;
        if (job.getCaseInsensitive()) flags |= 0x00000040;
        if (job.getIgnoreWhitespace()) flags |= 0x00000080;
        if (job.getChecksInSilentTime()) flags |= 0x00000100;
        if (job.getSoundInSilentTime()) flags |= 0x00000200;
        if (job.getOverrideSilentMode()) flags |= 0x00000400;
        if (job.getEndlessNotification()) flags |= 0x00000800;
        if (job.getMasterKeyNeeded()) flags |= 0x00001000;
        if (job.getNotificationOnChange()) flags |= 0x00002000;
        if (job.getNotificationOnError()) flags |= 0x00004000;
        if (job.getNotificationOnUnreachable()) flags |= 0x00800000;
        if (job.getIgnoreUnknownRedirects()) flags |= 0x00008000;
        if (job.getIgnoreCache()) flags |= 0x00010000;
        if (job.getKeepAllHistory()) flags |= 0x00020000;
        // The two low bits of the transient flags field travel in bits 0x80000 and 0x100000; any
        // higher bits of flags are not stored.
        if ((job.getFlags() & 1) != 0) flags |= 0x00080000;
        if ((job.getFlags() & 2) != 0) flags |= 0x00100000;
        if (job.getSimpleTracker()) flags |= 0x00200000;
        // getTimePeriod creates a default period when none is set, so this line never sees a null
        // period.
        if (job.getTimePeriod().isTimeEnabled()) flags |= 0x00400000;
        if (job.getOverrideFinalUrl()) flags |= 0x01000000;
        if (job.getWhitelistInverse()) flags |= 0x02000000;
        if (job.getBlacklistInverse()) flags |= 0x04000000;
        // alert flags are stored inverted
        if (!job.getAlertAdditions()) flags |= 0x08000000;
        if (!job.getAlertDeletions()) flags |= 0x10000000;
        if (!job.getAlertReplacements()) flags |= 0x20000000;
        if (!job.getAlertReversions()) flags |= 0x40000000;
        if (job.getDesktopMode()) flags |= 0x200000000L;
        // collapseDiffContext is stored inverted as well. Together with the alert bits, this means
        // a mask with none of these bits set gives all four alerts on and context collapsed, the
        // constructor's defaults.
        if (!job.getCollapseDiffContext()) flags |= 0x800000000L;
        // getSpeedMode falls back to DEFAULT, so a job with no mode still encodes. Only the
        // value's two low bits are kept, so values 0 to 3 survive a round trip.
        final int speed = job.getSpeedMode().value;
        // The L suffix matters: as an int literal, 0x80000000 is negative and would sign-extend
        // into the upper 32 bits of the long when ORed in.
        if ((speed & 1) != 0) flags |= 0x80000000L;
        if ((speed & 2) != 0) flags |= 0x100000000L;

        return flags;
    }

    /**
     * Builds a display name from the main domain of the address, with the port appended
     * when it is neither 80 nor 443.
     *
     * @return parsed name of jobs address
     */
    public static String buildName(String address) {
        String name;
        name = TextUtils2.getMainDomain(address);
        try {
            // URL.getPort returns -1 when the address has no explicit port, so the positive check
            // skips that case. An address with :8080 gets ":8080" appended, while an explicit :80
            // or :443 is left off.
            URL urlObj = new URL(address);
            int portNumber = urlObj.getPort();
            if (portNumber > 0 && portNumber != 80 && portNumber != 443) {
                name += ":" + portNumber;
            }
        } catch (Exception ignored) {
        }
        return name;
    }

    /**
     * Each bit goes to the setter whose getter set it in encodeFlags, so bit positions here must
     * match that method exactly.
     */
    public static void applyFlags(Job job, long flags) {
        boolean deactivated = (flags & 0x00000001) != 0;
        boolean ignoreOtherNumbers = (flags & 0x00000004) != 0;
        boolean ignoreVersionIfFails = (flags & 0x00000008) != 0;
        boolean realWebBrowser = (flags & 0x00000010) != 0;
        boolean ignoreLinesOrder = (flags & 0x00000020) != 0;
        boolean caseInsensitive = (flags & 0x00000040) != 0;
        boolean ignoreWhitespace = (flags & 0x00000080) != 0;

        job.setSearchHTML((flags & 0x00000002) != 0);
        job.setDeactivated(deactivated);
        job.setIgnoreOtherNumbers(ignoreOtherNumbers);
        job.setIgnoreVersionIfFails(ignoreVersionIfFails);
        job.setRealWebBrowser(realWebBrowser);
        job.setIgnoreLinesOrder(ignoreLinesOrder);
        job.setCaseInsensitive(caseInsensitive);
        job.setIgnoreWhitespace(ignoreWhitespace);
        job.setChecksInSilentTime((flags & 0x00000100) != 0);
        job.setSoundInSilentTime((flags & 0x00000200) != 0);
        job.setOverrideSilentMode((flags & 0x00000400) != 0);
        job.setEndlessNotification((flags & 0x00000800) != 0);
        job.setMasterKeyNeeded((flags & 0x00001000) != 0);
        job.setNotificationOnChange((flags & 0x00002000) != 0);
        job.setNotificationOnError((flags & 0x00004000) != 0);
        job.setNotificationOnUnreachable((flags & 0x00800000) != 0);
        job.setIgnoreUnknownRedirects((flags & 0x00008000) != 0);
        job.setIgnoreCache((flags & 0x00010000) != 0);
        job.setKeepAllHistory((flags & 0x00020000) != 0);
        job.setOverrideFinalUrl((flags & 0x01000000) != 0);
        // Rebuilds the transient flags from two bits; a mask with only 0x100000 of the two gives
        // flags 2, and any other bits of flags are cleared.
        job.setFlags((((flags & 0x00080000) != 0) ? 1 : 0) |
                (((flags & 0x00100000) != 0) ? 2 : 0));
        // Bit 0x80000000L gives speed value 1 and 0x100000000L gives value 2; both together give
        // 3, which ConnectionSpeed.fromValue turns into a mode.
        job.setSpeedMode(ConnectionSpeed.fromValue(
                (((flags & 0x80000000L) != 0) ? 1 : 0) |
                        (((flags & 0x100000000L) != 0) ? 2 : 0)
        ));
        job.setSimpleTracker((flags & 0x00200000) != 0);
        job.setWhitelistInverse((flags & 0x02000000) != 0);
        job.setBlacklistInverse((flags & 0x04000000) != 0);
        // getTimePeriod creates a default period when missing, so this can enable or disable
        // timing on a job that had none.
        job.getTimePeriod().setTimeEnabled((flags & 0x00400000) != 0);

        // alert flags are stored inverted
        job.setAlertAdditions((flags & 0x08000000) == 0);
        job.setAlertDeletions((flags & 0x10000000) == 0);
        job.setAlertReplacements((flags & 0x20000000) == 0);
        job.setAlertReversions((flags & 0x40000000) == 0);
        job.setDesktopMode((flags & 0x200000000L) != 0);
        // Inverted like the alert bits: a clear 0x800000000L bit means context is collapsed.
        job.setCollapseDiffContext((flags & 0x800000000L) == 0);
    }

    private String address;
    private String css;

    private int id;

    /**
     * Parent folder identifier of the Job
     */
    private int folder;
    /**
     * Sort position used first by compareTo; -1 until set.
     */
    private int ordinal;

    private String name;
    private String acceptLanguage;
    private String userAgent;
    private String blacklist;
    private String whitelist;

    private String numberMatching;

    private boolean ignoreOtherNumbers;
    private boolean ignoreVersionIfFails;

    private boolean deactivated;
    private boolean soundInSilentTime;
    private boolean endlessNotification;
    private boolean masterKeyNeeded;
    private boolean ignoreUnknownRedirects;
    private boolean ignoreCache;
    private boolean whitelistInverse;
    private boolean blacklistInverse;
    private boolean searchHTML;
    private boolean realWebBrowser;
    private boolean desktopMode;
    private ConnectionSpeed speedMode;
    private boolean checksInSilentTime;
    private boolean overrideSilentMode;
    private boolean overrideFinalUrl;
    private boolean caseInsensitive;
    private boolean ignoreWhitespace;

    private double minimumChange;

    /**
     * Transient, so it is 0 after deserialization; encodeFlags keeps its two low bits in the mask.
     */
    public transient int flags;

    private boolean notificationOnChange;
    private boolean notificationOnError;
    private boolean notificationOnUnreachable;
    private boolean keepAllHistory;

    private boolean simpleTracker;

    private boolean ignoreLinesOrder;

    private TimePeriod timePeriod;
    private UUID guid;

    private int frequencyWifi;
    private int frequencyMobile;

    private boolean collapseDiffContext;

    private boolean alertAdditions;
    private boolean alertDeletions;
    private boolean alertReplacements;
    private boolean alertReversions;

    /**
     * guid, timePeriod and speedMode stay null here; getTimePeriod and getSpeedMode fill in
     * defaults on read. The name is derived from the address through buildName.
     */
    public Job(int id, String address, String cssSelector) {
        this.frequencyWifi = -1;
        this.frequencyMobile = -1;

        this.id = id;
        // Chained assignment: ordinal gets -1 first, then folder takes the same value.
        this.folder = ordinal = -1;
        this.knownVersionId = -1;

        this.address = address;
        this.css = cssSelector;
        this.name = buildName(address);
        this.realWebBrowser = true;
        this.numberMatching = null;

        this.caseInsensitive = true;
        this.ignoreWhitespace = true;
        this.minimumChange = -1;

        this.ignoreOtherNumbers = false;

        this.notificationOnChange = true;
        this.notificationOnError = true;
        this.notificationOnUnreachable = false;
        collapseDiffContext = true;

        alertAdditions = true;
        alertDeletions = true;
        alertReplacements = true;
        alertReversions = true;
    }

    /**
     * Returns a copy of the object with its own copy of the time period.
     *
     * @return cloned object
     */
    @Override
    public Job clone() {
        // super.clone copies every field as is, so without the next step both jobs would share one
        // period and edits to one would show in the other. Calling getTimePeriod also creates a
        // period on the original if it had none; other fields keep shared references.
        try {
            Job clone = (Job) super.clone();

            clone.setTimePeriod(getTimePeriod().clone());

            return clone;
        } catch (CloneNotSupportedException e) {
            // Job implements Cloneable, so this cannot be reached; the checked exception only has
            // to be handled.
            throw new RuntimeException(e);
        }
    }

    public void setAcceptLanguage(String language) {
        // A null or blank language is ignored and the previous value kept, unlike setUserAgent,
        // which clears its field.
        if (language != null && language.trim().length() > 0) {
            this.acceptLanguage = language;
        }
    }

    public boolean getSearchHTML() {
        return this.searchHTML;
    }

    public void setSearchHTML(boolean searchHTML) {
        this.searchHTML = searchHTML;
    }

    public boolean getRealWebBrowser() {
        return this.realWebBrowser;
    }

    public void setRealWebBrowser(boolean realWebBrowser) {
        this.realWebBrowser = realWebBrowser;
    }

    public boolean getDesktopMode() {
        return this.desktopMode;
    }

    public void setDesktopMode(boolean desktopMode) {
        this.desktopMode = desktopMode;
    }

    public ConnectionSpeed getSpeedMode() {
        // fall back to the default mode when none is set
        if (this.speedMode == null) return ConnectionSpeed.DEFAULT;
        return this.speedMode;
    }

    public void setSpeedMode(ConnectionSpeed mode) {
        this.speedMode = mode;
    }

    public boolean getKeepAllHistory() {
        return this.keepAllHistory;
    }

    public void setKeepAllHistory(boolean keepAllHistory) {
        this.keepAllHistory = keepAllHistory;
    }

    public boolean getSimpleTracker() {
        return this.simpleTracker;
    }

    public void setSimpleTracker(boolean simpleTracker) {
        this.simpleTracker = simpleTracker;
    }

    @Override
    public boolean getChecksInSilentTime() {
        return this.checksInSilentTime;
    }

    public void setChecksInSilentTime(boolean state) {
        this.checksInSilentTime = state;
    }

    public boolean getOverrideSilentMode() {
        return this.overrideSilentMode;
    }

    public void setOverrideSilentMode(boolean time) {
        this.overrideSilentMode = time;
    }

    public boolean getIgnoreCache() {
        return this.ignoreCache;
    }

    public void setIgnoreCache(boolean value) {
        this.ignoreCache = value;
    }

    public boolean getEndlessNotification() {
        return this.endlessNotification;
    }

    public void setEndlessNotification(boolean aState) {
        this.endlessNotification = aState;
    }

    public boolean getOverrideFinalUrl() {
        return overrideFinalUrl;
    }

    public void setOverrideFinalUrl(boolean overrideFinalUrl) {
        this.overrideFinalUrl = overrideFinalUrl;
    }

    public boolean getCaseInsensitive() {
        return this.caseInsensitive;
    }

    public void setCaseInsensitive(boolean ignoreCase) {
        this.caseInsensitive = ignoreCase;
    }

    public boolean getIgnoreWhitespace() {
        return this.ignoreWhitespace;
    }

    public void setIgnoreWhitespace(boolean ignoreEachWhitespace) {
        this.ignoreWhitespace = ignoreEachWhitespace;
    }

    public boolean getIgnoreLinesOrder() {
        return ignoreLinesOrder;
    }

    public void setIgnoreLinesOrder(boolean ignoreLinesOrder) {
        this.ignoreLinesOrder = ignoreLinesOrder;
    }

    public boolean getBlacklistInverse() {
        return blacklistInverse;
    }

    public void setBlacklistInverse(boolean blacklistInverse) {
        this.blacklistInverse = blacklistInverse;
    }

    public boolean getWhitelistInverse() {
        return whitelistInverse;
    }

    public void setWhitelistInverse(boolean whitelistInverse) {
        this.whitelistInverse = whitelistInverse;
    }

    public boolean getIgnoreOtherNumbers() {
        return ignoreOtherNumbers;
    }

    public void setIgnoreOtherNumbers(boolean wysiwyg) {
        this.ignoreOtherNumbers = wysiwyg;
    }

    public boolean getIgnoreVersionIfFails() {
        return ignoreVersionIfFails;
    }

    public void setIgnoreVersionIfFails(boolean ignoreVersionIfFails) {
        this.ignoreVersionIfFails = ignoreVersionIfFails;
    }

    public boolean getSoundInSilentTime() {
        return this.soundInSilentTime;
    }

    public void setSoundInSilentTime(boolean aState) {
        this.soundInSilentTime = aState;
    }

    public boolean getMasterKeyNeeded() {
        return this.masterKeyNeeded;
    }

    public void setMasterKeyNeeded(boolean aState) {
        this.masterKeyNeeded = aState;
    }

    public boolean getNotificationOnChange() {
        return this.notificationOnChange;
    }

    public boolean getNotificationOnError() {
        return this.notificationOnError;
    }

    public double getMinimumChange() {
        return this.minimumChange;
    }

    public void setMinimumChange(double percent) {
        this.minimumChange = percent;
    }

    public String getAcceptLanguage() {
        return this.acceptLanguage;
    }

    public String getNumberMatching() {
        return this.numberMatching;
    }

    public void setNumberMatching(String regEx) {
        this.numberMatching = regEx;
    }

    public String getCss() {
        return this.css;
    }

    public void setCss(String css) {
        this.css = css;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String urlToBeObserved) {
        this.address = urlToBeObserved;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrdinal(int index) {
        this.ordinal = index;
    }

    public int getOrdinal() {
        return this.ordinal;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public UUID getGuid() {
        return guid;
    }

    public void setGuid(UUID guid) {
        this.guid = guid;
    }

    @Override
    public TimePeriod getTimePeriod() {
        // Lazily creates a disabled period with values -1, -1, 0 and keeps it, so the getter never
        // returns null and its first call changes the object.
        if (this.timePeriod == null) {
            this.timePeriod = new TimePeriod(-1, -1, 0);
            this.timePeriod.setTimeEnabled(false);
        }
        return this.timePeriod;
    }

    public void setTimePeriod(TimePeriod period) {
        this.timePeriod = period;
    }

    public void setNotificationOnUnreachable(boolean notificationOnUnreachable) {
        this.notificationOnUnreachable = notificationOnUnreachable;
    }

    @Override
    public boolean getNotificationOnUnreachable() {
        return notificationOnUnreachable;
    }

    public void setNotificationOnChange(boolean state) {
        this.notificationOnChange = state;
    }

    public void setNotificationOnError(boolean notificationOnError) {
        this.notificationOnError = notificationOnError;
    }

    @Override
    public boolean getDeactivated() {
        return this.deactivated;
    }

    public void setDeactivated(boolean aState) {
        this.deactivated = aState;
    }

    public void setIgnoreUnknownRedirects(boolean state) {
        this.ignoreUnknownRedirects = state;
    }

    public boolean getIgnoreUnknownRedirects() {
        return this.ignoreUnknownRedirects;
    }

    /**
     * The transient fields from here on are runtime state and hold 0, false or null after
     * deserialization.
     */
    public transient volatile boolean modified;
    public transient Long timestamp;
    public transient volatile int errorCount;
    /**
     * Compared by identity in recordCheckResult and by constant in the state queries; null until
     * the first check is recorded.
     */
    private CheckResult lastCheckResult;
    private long lastModified;
    private long lastSuccessfulCheckTime;
    private long lastFailureTime;

    /**
     * Number of consecutive checks that ended with the same result
     */
    private int repetition;
    public transient volatile Long deadline;
    public transient boolean updated;
    public transient volatile boolean pending;

    /**
     * Record the updates result. result will be recorded into <strong>repetition</strong>,<br>
     * <strong>lastSuccessfulCheckTime</strong> or <strong>lastFailureTime</strong>
     *
     * @param result updates result
     */
    public void recordCheckResult(CheckResult result) {
        final long currentTime = System.currentTimeMillis();

        // A null result counts as a failure, as does any result whose error flag is set. That is
        // wider than isErrorState: MasterkeyRequired, NoInternet, WiFiCheckIn and Cancelled also
        // set the failure time.
        if (result == null || result.getError()) {
            this.lastFailureTime = currentTime;
        } else {
            this.lastSuccessfulCheckTime = currentTime;
        }

        // The counter restarts at 0 when the result differs from the previous one and grows by one
        // when it repeats, so three Error results in a row give 0, 1, 2. A first null result on a
        // job with no recorded result counts as a repeat and gives 1.
        this.repetition = this.lastCheckResult != result ? 0 : this.repetition + 1;
        this.lastCheckResult = result;
    }

    public boolean isRepetitionReached(int count) {
        // repetition + 1 is the number of identical results in a row, so with count 3 this is true
        // from the third straight PageUnreachable or ServerError result. Any other last result
        // gives false.
        return isServerUnreachable() && repetition + 1 >= count;
    }

    public boolean hasRepeatedError() {
        // True once the same error-state result has come six or more times in a row (repetition 5
        // or more). ContentNotPresent, PageUnreachable, Error and ServerError qualify.
        return CheckResult.isErrorState(lastCheckResult) && this.repetition > 4;
    }

    public boolean hasDeadline() {
        return this.deadline != null;
    }

    public Long getDeadline() {
        return this.deadline;
    }

    public void setDeadline(Long aDeadline) {
        // A non-null deadline also marks the job pending. Clearing it with null leaves pending as
        // it was, so pending has to be reset through setPending.
        this.deadline = aDeadline;
        if (aDeadline != null) {
            this.pending = true;
        }
    }

    public boolean getPending() {
        return this.pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public String getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(String blacklist) {
        this.blacklist = blacklist;
    }

    public String getWhitelist() {
        return whitelist;
    }

    public void setWhitelist(String whitelist) {
        this.whitelist = whitelist;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    public ComparisonOptions.Builder buildOptions() {
        // Returns the builder rather than built options, so callers can set more before building;
        // only the four comparison settings are copied here.
        final ComparisonOptions.Builder optsBuilder = new ComparisonOptions.Builder();

        optsBuilder.setIgnoreWhitespace(getIgnoreWhitespace());
        optsBuilder.setCaseInsensitive(getCaseInsensitive());
        optsBuilder.setIgnoreOtherNumbers(getIgnoreOtherNumbers());
        optsBuilder.setIgnoreLinesOrder(getIgnoreLinesOrder());

        return optsBuilder;
    }

    /**
     * Number of unread changes in this job
     */
    private int unseenChanges;

    private int knownVersionId;

    /**
     * Time of creation of this Job
     */
    private long timeCreated;

    public int getKnownVersionId() {
        return knownVersionId;
    }

    public void setKnownVersionId(int knownVersionId) {
        this.knownVersionId = knownVersionId;
    }

    /**
     * Number of unread changes
     *
     * @see #setUnseenChanges(int)
     */
    public int getUnseenChanges() {
        return this.unseenChanges;
    }

    /**
     * Set number of unread changes
     */
    public void setUnseenChanges(int value) {
        this.unseenChanges = value;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        System.out.println("setting id to " + id);
        this.id = id;
    }

    @Override
    public int hashCode() {
        // Hash and equality depend on the id alone, so a job must not have its id changed while it
        // is held in a hash-based collection.
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // With getClass, an instance of a subclass never equals a plain Job, even with the same
        // id.
        if (getClass() != obj.getClass()) return false;
        final Job other = (Job) obj;
        return id == other.id;
    }

    /**
     * Returns the folder identifier of that job
     */
    public int getFolder() {
        return folder;
    }

    public void setFolder(int folder) {
        this.folder = folder;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(long time) {
        this.lastModified = time;
    }

    public void setUserAgent(String userAgent) {
        if (userAgent != null && userAgent.trim().length() > 0) {
            this.userAgent = userAgent;
        } else {
            this.userAgent = null;
        }
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * This means that a server error occurred. It says nothing about page present or not present
     */
    @Override
    public boolean isServerUnreachable() {
        // Only PageUnreachable and ServerError count here; NoInternet and ContentNotPresent do
        // not.
        return lastCheckResult == CheckResult.PageUnreachable || lastCheckResult == CheckResult.ServerError;
    }

    /**
     * True if the last check ended with one of the failure results.
     */
    @Override
    public boolean isFailed() {
        // Broader than isServerUnreachable and isErrorState because it also counts NoInternet. It
        // does not count MasterkeyRequired, WiFiCheckIn or Cancelled, even though those have the
        // error flag set.
        return lastCheckResult == CheckResult.PageUnreachable || lastCheckResult == CheckResult.NoInternet ||
                lastCheckResult == CheckResult.ServerError || lastCheckResult == CheckResult.ContentNotPresent || lastCheckResult == CheckResult.Error;

    }

    @Override
    public boolean getModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public int getFrequencyMobile() {
        return frequencyMobile;
    }

    public void setFrequencyMobile(int frequencyMobile) {
        this.frequencyMobile = frequencyMobile;
    }

    @Override
    public int getFrequencyWifi() {
        return frequencyWifi;
    }

    public void setFrequencyWifi(int frequencyWifi) {
        this.frequencyWifi = frequencyWifi;
    }

    public CheckResult getLastCheckResult() {
        return lastCheckResult;
    }

    @Override
    public long getLastActivityTime() {
        // The later of the two times; 0 for a job with neither recorded.
        return Math.max(lastSuccessfulCheckTime, lastFailureTime);
    }

    public long getLastSuccessfulCheckTime() {
        return lastSuccessfulCheckTime;
    }

    @Override
    public long getLastFailureTime() {
        return lastFailureTime;
    }

    public void setLastCheckResult(CheckResult lastCheckResult) {
        this.lastCheckResult = lastCheckResult;
    }

    public void setLastSuccessfulCheckTime(long lastSuccessfulCheckTime) {
        this.lastSuccessfulCheckTime = lastSuccessfulCheckTime;
    }

    public void setLastFailureTime(long lastFailureTime) {
        this.lastFailureTime = lastFailureTime;
    }

    /**
     * Result of a job check, with a short name and a flag telling whether it counts as an error.
     */
    public enum CheckResult {
        New("new"),
        ContentUnchanged("unchanged"),
        ContentChanged("changed"),
        ContentNotPresent("tnf", true),
        PageUnreachable("unreachable", true),
        Error("error", true),
        RulesUnfulfilled("unfulfilled"),
        MasterkeyRequired("pwneeded", true),
        NoInternet("offline", true),
        ServerError("servererror", true),
        WiFiCheckIn("wificheckin", true),
        Cancelled("cancelled", true);

        private final String shortName;
        private final boolean error;

        private CheckResult(String shortName, boolean error) {
            this.shortName = shortName;
            this.error = error;
        }

        /**
         * Results built with this constructor are not errors: New, ContentUnchanged,
         * ContentChanged and RulesUnfulfilled.
         */
        private CheckResult(String shortName) {
            this.shortName = shortName;
            this.error = false;
        }

        public static boolean isErrorState(CheckResult result) {
            // A job that was never checked has no result, which is no error state.
            if (result == null) {
                return false;
            }
            // Narrower than getError: only these four count, so MasterkeyRequired, NoInternet,
            // WiFiCheckIn and Cancelled give false here although their error flag is true.
            switch (result) {
                case ContentNotPresent:
                case PageUnreachable:
                case Error:
                case ServerError:
                    return true;
                default:
                    return false;
            }
        }

        public String getShortName() {
            return shortName;
        }

        public boolean getError() {
            return error;
        }
    }

    @Override
    public String toString() {
        // Formats as "(name #id)", for example "(example.com #7)".
        return ("(" + this.name + " #" + this.id + ")");
    }

    public void setCollapseDiffContext(boolean isCollapsed) {
        collapseDiffContext = isCollapsed;
    }

    public boolean getCollapseDiffContext() {
        return collapseDiffContext;
    }

    @Override
    public int compareTo(Job another) {
        // Sorts by ordinal and breaks ties by id, so jobs with the unset ordinal -1 come before
        // those at 0. Double.compare on the int values orders them the same way as an int
        // comparison.
        int cmp = Double.compare(ordinal, another.getOrdinal());
        return cmp != 0 ? cmp : Double.compare(id, another.getId());
    }

    public boolean getAlertAdditions() {
        return alertAdditions;
    }

    public void setAlertAdditions(boolean alertAdditions) {
        this.alertAdditions = alertAdditions;
    }

    public boolean getAlertDeletions() {
        return alertDeletions;
    }

    public void setAlertDeletions(boolean alertDeletions) {
        this.alertDeletions = alertDeletions;
    }

    public boolean getAlertReplacements() {
        return alertReplacements;
    }

    public void setAlertReplacements(boolean alertReplacements) {
        this.alertReplacements = alertReplacements;
    }

    public boolean getAlertReversions() {
        return alertReversions;
    }

    public void setAlertReversions(boolean alertReversions) {
        this.alertReversions = alertReversions;
    }

    @Override
    public void setTimestamp(long timestamp) {
        // Boxes the value into the transient Long field; getTimestamp returns null before the
        // first call and after deserialization.
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    @Override
    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    @Override
    public int getRepetition() {
        return repetition;
    }

    /**
     * Overwrites the counter that recordCheckResult maintains, which shifts when
     * isRepetitionReached and hasRepeatedError turn true.
     */
    public void setRepetition(int repetition) {
        this.repetition = repetition;
    }

}
