/*
 * Keeps the jobs read from a JobStore in memory, split into every unfinished job, the active (not
 * deactivated) subset and the finished jobs, and writes each change back through the store. The
 * three lists and the id map are guarded by locking allJobs, and most mutating methods bump
 * changeCount so readers can poll for changes. startJob runs a MacroExecutor in the calling thread
 * and registers it in listeners while it runs, so setConnection can reach it. Connection changes
 * are also pushed to the shared queue and the connectivity checker.
 */
package me.weltevo.jobs;

import app.store.JobListener;
import app.store.Snapshot;
import app.store.JobStore;
import app.store.PageCache;
import app.AppContext;
import app.logs.LogStore2;
import app.filter.FilterStore;
import app.queue.JobQueue;

import app.jobs.DiffListener;
import app.jobs.PageChecker;
import app.match.MacroRepository;
import collect.AddressCollector;
import app.util.Logger2;
import app.html.ConnectivityChecker;
import app.html.HtmlForm;
import app.html.WebSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.weltevo.exe.ExecutionEnv;
import me.weltevo.exe.MacroExecutor;
import me.weltevo.filter.StringFilter;
import me.weltevo.macros.MacroAction;
import me.weltevo.macros.MacroStore;
import me.weltevo.scheduler.TimePeriod;

public class JobManager {
	/**
	 * Incremented after most mutations; readers compare getChangeCount against an earlier value to
	 * notice that the lists changed.
	 */
	public volatile int changeCount = 0;
	public volatile ConnectionType connection = ConnectionType.WIFI;
	public final JobStore jobStore;
	public final LogStore2 logStore;
	public final FilterStore filterStore;
	/**
	 * allJobs holds jobs without a deadline, activeJobs the subset not deactivated, finishedJobs
	 * the jobs with a deadline; allJobs is also the lock for all three and jobsById.
	 */
	public final List<Job> allJobs, activeJobs, finishedJobs;
	public JobQueue<Job> jobQueue;
	public final Set<PageChecker> listeners;
	/**
	 * Lookup cache over allJobs by id; findJobById refills it on a miss.
	 */
	public final Map<Integer, Job> jobsById;
	public final JobListener backoffPolicy;
	public final MacroRepository macroStore;
	public final PageCache retrySchedule;
	public final ConnectivityChecker stateStore;

	public JobManager(JobStore jobStore, LogStore2 logStore, JobListener strategy,
	                  MacroRepository macroStore, FilterStore filterStore, PageCache strategy2) {

		this.jobStore = jobStore;
		this.logStore = logStore;
		this.filterStore = filterStore;
		allJobs = new ArrayList<>();
		activeJobs = new ArrayList<>();
		finishedJobs = new ArrayList<>(4);
		// The queue is given these same list instances, so it sees every change made here.
		jobQueue = new JobQueue<>(activeJobs, allJobs);
		this.listeners = new HashSet<>();
		jobsById = new HashMap<>();
		this.backoffPolicy = strategy;
		this.macroStore = macroStore;
		this.retrySchedule = strategy2;
		stateStore = ConnectivityChecker.getInstance();
	}

	public static String withTrailingSlash(String address) {
		final int slash = address.lastIndexOf('/');
		if (slash < 8) {
			return address + '/';
		}
		return address;
	}

	public void touch() {
		changeCount++;
	}

	public enum ConnectionType {
		OFFLINE, MOBILE, ROAMING, WIFI, WIFI_METERED
	}

	/**
	 * isUpdated is set by startJob for the length of a run, so a job already running is never
	 * offered again.
	 */
	public boolean canRun(Job job) {
		return !job.isUpdated() && jobQueue.canRun(job);
	}

	/**
	 * The store is read outside the lock, then all lists are rebuilt under it: jobs with a
	 * deadline go only to finishedJobs, others to allJobs and the map, and to activeJobs unless
	 * deactivated.
	 */
	public void reload() {
		final List<Job> jobs = jobStore.getAllJobs();

		synchronized (allJobs) {
			allJobs.clear();
			jobsById.clear();
			activeJobs.clear();
			finishedJobs.clear();
			for (Job job : jobs) {
				final List<Job> targetList;

				if (job.hasDeadline()) {
					targetList = finishedJobs;

				} else {
					allJobs.add(job);
					jobsById.put(job.getId(), job);
					if (job.getDeactivated()) {
						continue;
					}
					targetList = activeJobs;
				}
				targetList.add(job);
			}
		}

		// Sorting happens after the lock is released; sortJobs takes it again itself.
		sortJobs();
		changeCount++;
	}

	public final void log2(String message) {
		Logger.getLogger(getClass().getCanonicalName()).log(Level.INFO, message);
	}

	public void markFinished(Job job) {
		// The deadline is stored before the job moves to finishedJobs, so a reload puts it in the
		// same place.
		job.setDeadline(System.currentTimeMillis());
		jobStore.updateJob(job);

		synchronized (allJobs) {
			allJobs.remove(job);
			jobsById.remove(job.getId());
			activeJobs.remove(job);
			finishedJobs.add(job);
		}

		changeCount++;
	}

	/**
	 * Clears the failure time only for active jobs whose last result was MasterkeyRequired; other
	 * jobs are left untouched.
	 */
	public void resetMasterkeyWaits() {
		synchronized (allJobs) {
			for (Job job : activeJobs) {
				if (job.getLastCheckResult() == Job.CheckResult.MasterkeyRequired) {
					job.setLastFailureTime(0);
				}
			}
		}
		changeCount++;
	}

	public void setConnection(ConnectionType type) {
		if (type == null) {
			throw new IllegalArgumentException("connection = null");
		}
		// The queue and the checker get the type even when it is unchanged; listeners and the log
		// line follow only a real change.
		jobQueue.setConnectionType(type);
		stateStore.setNetworkState(type);

		if (type != connection) {
			this.connection = type;
			synchronized (listeners) {
				for (PageChecker jobUpdater : listeners) {
					jobUpdater.setConnectionType(type);
				}
			}
			log2("connectivity changed to " + type);
		}
	}

	public void setMaxRunning(int maxRunning) {
		jobQueue.setMaxRunning(maxRunning);
	}

	public void setMaxQueued(int maxQueued) {
		jobQueue.setMaxQueued(maxQueued);
	}

	public void setActivePeriod(TimePeriod activePeriod) {
		jobQueue.setActivePeriod(activePeriod);
	}

	public final void sortJobs() {
		synchronized (allJobs) {
			Collections.sort(activeJobs);
			Collections.sort(allJobs);
		}
	}

	public void refreshJob(Job job) {
		// Make sure updated job is in the correct list.
		synchronized (allJobs) {
			// Put in right list
			boolean inActive = false;
			// Both branches set inActive: removing a deactivated job and re-adding an enabled job
			// without a deadline. Jobs that are already registered by id get no further changes.
			if (job.getDeactivated()) {
				activeJobs.remove(job);
				inActive = true;
			} else if (!activeJobs.contains(job) && !job.hasDeadline()) {
				activeJobs.add(job);
				inActive = true;
			}

			// A job not yet in the id map is treated as revived: it is added to allJobs and taken
			// out of finishedJobs.
			if (inActive && !jobsById.containsKey(job.getId())) {
				jobsById.put(job.getId(), job);
				if (!allJobs.contains(job)) {
					allJobs.add(job);
				}
				finishedJobs.remove(job);
			}
		}

		jobStore.updateJob(job);
		sortJobs();

		changeCount++;
	}

	public void addJob(Job job, Snapshot original, List<MacroAction> macros, List<StringFilter> filters) {
		// The job is inserted before its id is used as the map key and for the snapshot, macro and
		// filter records.
		jobStore.insertJob(job);

		synchronized (allJobs) {
			allJobs.add(job);
			jobsById.put(job.getId(), job);
			if (!job.getDeactivated()) {
				activeJobs.add(job);
			}
		}
		if (original != null) {
			original.setJobId(job.getId());
			backoffPolicy.insertVersion(job, original);
		}

		boolean macrosHaveAddress = false;
		// saveMacros is only called for a non-null list; a true result marks the job as needing
		// the master key.
		if (macros != null && macroStore.saveMacros(job.getId(), macros)) {
			macrosHaveAddress = true;
			job.setMasterKeyNeeded(true);
		}

		if (filters != null && !filters.isEmpty()) {
			filterStore.insertFilters(job.getId(), filters);
		}

		// With such macros the known version and zero unseen changes are set on the job and the
		// whole job is updated; otherwise only the settings are updated, and only when a snapshot
		// was given.
		if (macrosHaveAddress) {
			if (original != null) {
				job.setKnownVersionId(original.getId());
			}
			job.setUnseenChanges(0);
			jobStore.updateJob(job);
		} else if (original != null) {
			jobStore.updateJobSettings(job, original.getId(), 0);
		}

		changeCount++;
	}

	/**
	 * Adds the job's address and, when the first macro is an Address action with a target, that
	 * target, both with the given weight.
	 */
	public final void collectAddresses(Job job, AddressCollector<String> addresses, int weight) {
		if (job.getAddress() != null) {
			addresses.add(withTrailingSlash(job.getAddress()), weight);
		}
		try {
			final List<MacroAction> macros = macroStore.loadMacros(job.getId());
			if (macros.isEmpty()) {
				return;
			}
			final MacroAction mainTab = macros.get(0);

			if (mainTab.getType() == MacroAction.Type.Address && mainTab.getTarget() != null) {
				addresses.add(withTrailingSlash(mainTab.getTarget()), weight);
			}
		} catch (MacroRepository.MacroException ex) {
			// Jobs whose macros cannot be loaded only contribute their own address.
		}
	}

	public boolean scheduleRetry(Job job, int versionId) {
		// An equal version id still passes; only a known version newer than versionId is refused.
		if (job.getKnownVersionId() > versionId) {
			return false;
		}
		final int freq = backoffPolicy.countNewer(versionId);
		jobStore.updateJobSettings(job, versionId, freq);
		++changeCount;
		return true;
	}

	public void setDelay(Job job, long delay) {
		jobQueue.setDelay(job, delay);
	}

	public void removeJob(Job job) {
		job.setDeadline(System.currentTimeMillis());
		// Deleting also hands the store backoffPolicy; the job is then dropped from every list,
		// finished included.
		jobStore.deleteJob(job, backoffPolicy);

		synchronized (allJobs) {
			allJobs.remove(job);
			jobsById.remove(job.getId());
			activeJobs.remove(job);
			finishedJobs.remove(job);
		}

		changeCount++;
	}

	public void onJobFinished(Job job, Snapshot result) {
		// When the snapshot being removed is the job's known version, the job steps back to the
		// previous version, or to -1 if none exists, before the version is deleted.
		if (job.getKnownVersionId() == result.getId()) {
			final Snapshot oldRecord = backoffPolicy.loadPreviousVersion(result.getId());

			if (oldRecord == null) {
				job.setKnownVersionId(-1);
			} else {
				job.setKnownVersionId(oldRecord.getId());
			}
			jobStore.updateJob(job);
		}

		// A log id of -1 means there is no log entry to delete.
		if (result.getLogId() != -1) {
			logStore.deleteEntry(result.getJobId(), result.getLogId());
		}
		backoffPolicy.deleteVersion(result.getId());
	}

	/**
	 * The clone gets a new guid and a numbered name; addJob then stores it and copies the
	 * snapshot, macros and filters under its new id.
	 */
	public Job duplicateJob(Job job) throws MacroRepository.MacroException {
		final int id = job.getId();
		final Snapshot snapshot = backoffPolicy.loadLatestForJob(id);
		final List<MacroAction> macros = macroStore.loadMacros(id);
		final List<StringFilter> filters = filterStore.loadFilters(id);

		final Job newJob = (Job) job.clone();
		newJob.setGuid(UUID.randomUUID());
		newJob.setName(incrementName(job.getName()));

		addJob(newJob, snapshot, macros, filters);
		sortJobs();
		return newJob;
	}

	public PageChecker startJob(WebSession httpClient, Job job, DiffListener display,
	                            ExecutionEnv script, AppContext appCtx) {
		// A job that is already running returns null without starting a second run.
		if (job.isUpdated()) {
			return null;
		}

		job.setUpdated(true);
		job.setPending(false);
		job.setErrorCount(0);
		PageChecker updater = null;

		final List<StringFilter> filters = filterStore.loadFilters(job.getId());

		try {
			try {
				MacroRepository sqlStore = macroStore;
				// Jobs with no stored macros are run from macros derived from the job itself.
				if (sqlStore.getMacroCount(job.getId()) <= 0) {
					sqlStore = MacroStore.fromJob(job);
				}
				updater = new MacroExecutor(httpClient, job, appCtx,
						backoffPolicy, filters, sqlStore, retrySchedule,
						display);
				updater.setExecEnv(script);
				synchronized (listeners) {
					listeners.add(updater);
				}

				updater.setNetworkMonitor(stateStore);
				updater.setConnectionType(connection);
				// run() executes in the calling thread; every Throwable is caught so the
				// write-back and the finally block still happen.
				updater.run();

			} catch (Throwable ex) {
				appCtx.log("error", ex);
				Logger2.logError(25968268290356982L, "execution", ex);
			}

			// Only jobs still in allJobs are written back, so a job removed or finished during the
			// run is not stored again.
			Job stillActive = findJobById(job.getId());
			if (stillActive != null) {
				// Reset the known version if it no longer exists.
				if (!backoffPolicy.hasVersions(job.getKnownVersionId())) {
					job.setKnownVersionId(-1);
				}
				jobStore.updateJob(job);
			}

		} finally {
			// Flags are cleared and the checker unregistered even when construction or the run
			// failed; in that case updater may be null and is returned as such.
			job.setUpdated(false);
			job.setModified(false);
			if (updater != null) {
				synchronized (listeners) {
					listeners.remove(updater);
				}
			}
			touch();
		}
		return updater;
	}

	public Job findJobByUuid(String uuid) {
		// UUID.fromString throws IllegalArgumentException on malformed input; finished jobs are
		// not searched.
		final UUID guid = UUID.fromString(uuid);

		synchronized (allJobs) {
			for (Job snapshot : allJobs) {
				if (snapshot.getGuid().equals(guid)) {
					return snapshot;
				}
			}
		}
		return null;
	}

	public Job findJobById(int jobId) {
		synchronized (allJobs) {
			final Job cached = jobsById.get(jobId);
			if (cached != null) {
				return cached;
			}

			for (Job snapshot : allJobs) {
				if (snapshot.getId() == jobId) {
					jobsById.put(jobId, snapshot);
					return snapshot;
				}
			}
			return null;
		}
	}

	public Collection<Job> getJobs(int... ids) {
		final List<Job> selected = new ArrayList<>(ids.length);
		synchronized (allJobs) {
			for (int id : ids) {
				final Job job = findJobById(id);
				if (job != null) {
					selected.add(job);
				}
			}
			return selected;
		}
	}

	/**
	 * Forces strictly increasing ordinals in list order: 0, 0, 5, 3 becomes 0, 1, 5, 6 and returns
	 * true. The ordinals are changed only on the jobs in memory; nothing here calls the store.
	 */
	public boolean renumberJobs() {
		int maxOrd = -1;
		boolean hasConflict = false;
		synchronized (allJobs) {
			for (Job job : allJobs) {
				if (job.getOrdinal() <= maxOrd) {
					maxOrd++;
					job.setOrdinal(maxOrd);
					hasConflict = true;

				} else {
					maxOrd = job.getOrdinal();
				}
			}
		}
		return hasConflict;
	}

	public final String incrementName(String name) {
		// "Page (2)" becomes "Page (3)" and "Page" becomes "Page (1)"; "Page(2)" has no space
		// before the parenthesis, so it becomes "Page(2) (1)". A number beyond int range makes
		// parseInt throw.
		final Matcher m = Pattern.compile("(.* )\\((\\d+)\\)").matcher(name);
		final String newName;
		if (m.matches()) {
			int duplicateNum = Integer.parseInt(m.group(2));
			newName = m.group(1) + "(" + (duplicateNum + 1) + ")";
			return newName;
		} else {
			newName = name + " (1)";
		}
		return newName;
	}

	/**
	 * Returns the live list; callers must lock allJobs while iterating it, or use copyActiveJobs.
	 */
	public List<Job> getActiveJobs() {
		return activeJobs;
	}

	public List<Job> copyActiveJobs() {
		synchronized (allJobs) {
			return new ArrayList<>(activeJobs);
		}
	}

	/**
	 * Weights rank tag addresses (4) above unfinished jobs (2) and finished jobs (1); null tags
	 * are skipped.
	 */
	public ArrayList<CharSequence> collectUrls(Set<String> tags) {
		final AddressCollector<String> addresses = new AddressCollector<>();

		for (String tag : tags) {
			if (tag != null) {
				addresses.add(withTrailingSlash(tag), 4);
			}
		}

		synchronized (allJobs) {
			for (Job job : allJobs) {
				collectAddresses(job, addresses, 2);
			}

			for (Job job : finishedJobs) {
				collectAddresses(job, addresses, 1);
			}
		}

		return new ArrayList<CharSequence>(addresses.values());
	}

	/**
	 * A frequency of -1 stands for the queue default. With maxPriority 30, mobile -1 with default
	 * 60 and wifi 15, the job is added through the wifi branch. Other negative values never match.
	 */
	public List<Job> getJobsUnderPriority(int maxPriority) {
		int defaultFreqMobile = jobQueue.getDefaultFrequencyMobile();
		int defaultFreqWifi = jobQueue.getDefaultFrequencyWifi();

		final List<Job> jobs = new ArrayList<Job>(32);

		synchronized (allJobs) {
			for (Job job : activeJobs) {
				int freqMobile = job.getFrequencyMobile();
				int freqWifi = job.getFrequencyWifi();

				if ((freqMobile >= 0 && freqMobile <= maxPriority)
						|| (freqMobile == -1 && defaultFreqMobile >= 0 &&
						defaultFreqMobile <= maxPriority)) {
					jobs.add(job);
				} else if ((freqWifi >= 0 && freqWifi <= maxPriority)
						|| (freqWifi == -1 && defaultFreqWifi >= 0 &&
						defaultFreqWifi <= maxPriority)) {
					jobs.add(job);
				}
			}
		}

		return jobs;
	}

	public int getChangeCount() {
		return changeCount;
	}

	public ConnectionType getConnection() {
		return connection;
	}

	public List<Job> copyFinishedJobs() {
		synchronized (allJobs) {
			return new ArrayList<>(finishedJobs);
		}
	}

	public List<Job> getQueuedJobs() {
		return jobQueue.getQueuedJobs();
	}

	public Collection<HtmlForm.FormField> getMacros(Job job) throws MacroRepository.MacroException {
		final List<MacroAction> macro = macroStore.loadMacros(job.getId());
		return MacroAction.collectFormFields(macro, true);
	}

	public List<Job> getAllJobs() {
		return allJobs;
	}

	public List<Job> copyAllJobs() {
		synchronized (allJobs) {
			return new ArrayList<>(allJobs);
		}
	}

	public JobQueue<Job> getJobQueue() {
		return jobQueue;
	}

	/**
	 * True at the first active job whose own or default frequency, on mobile or wifi, is
	 * non-negative.
	 */
	public boolean hasRunnableJobs() {
		int defaultFreqMobile = jobQueue.getDefaultFrequencyMobile();
		int defaultFreqWifi = jobQueue.getDefaultFrequencyWifi();
		synchronized (allJobs) {
			for (Job job : activeJobs) {
				int freqMobile = job.getFrequencyMobile();
				int freqWifi = job.getFrequencyWifi();

				if (freqMobile >= 0 || (freqMobile == -1 && defaultFreqMobile >= 0)
						|| freqWifi >= 0 || (freqWifi == -1 && defaultFreqWifi >= 0)) {
					return true;
				}
			}
		}
		return false;
	}
}
