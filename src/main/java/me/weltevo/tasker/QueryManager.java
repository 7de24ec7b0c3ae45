/*
 * Tracks jobs, per-job condition results, and recent condition and state events, and answers
 * queries about them. The static side sends query requests through QueryRequester unless
 * suspended. The instance side is filled by onServiceRegistered, addJob(s), updateConditionState
 * and the add*Event methods, and read by getConditionState, the event getters and the find
 * methods. Readers that need jobs first block in awaitService until the service latch opens, and
 * throw ServiceMissingException on timeout. Shared collections are guarded by locking the
 * collections themselves, and events older than a minute are pruned on every add or read.
 */
package me.weltevo.tasker;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.jobs.DiffJobResult;
import app.jobs.JobRecord;
import app.jobs.JobResult;
import app.support.AppSettings;
import app.util.Logger2;

import me.weltevo.Query;
import me.weltevo.jobs.IJobMatcher;
import me.weltevo.jobs.Job;

public class QueryManager {

    /**
     * Cached outcome of one query for one job. A null result marks the query as asked but not yet
     * answered, and generation stays 0 until set.
     */
    public static class ConditionState implements Serializable {
        public Job job;
        public Query query;
        public Boolean result;
        public int generation;

        public ConditionState(Job job, Query query) {
            this.job = job;
            this.query = query;
        }

        public Job getJob() {
            return job;
        }

        public Query getQuery() {
            return query;
        }

        public int getGeneration() {
            return generation;
        }

        public Boolean getResult() {
            return result;
        }

        public boolean isMissing() {
            return result == null;
        }

        public void setResult(boolean result) {
            this.result = result;
        }

        public void setGeneration(int generation) {
            this.generation = generation;
        }
    }

    public static class ServiceMissingException extends Exception {
    }

    public static final String conditionActivityName = ConditionEditActivity.class.getName();

    /**
     * Shared by all instances; once set, requestQuery sends nothing until reset clears it.
     */
    public static volatile boolean queriesSuspended;
    public static volatile int failureCount;
    /**
     * Opened once by onServiceRegistered. A CountDownLatch cannot be re-armed, so after the first
     * registration awaitService never blocks again for this instance.
     */
    public final CountDownLatch serviceLatch = new CountDownLatch(1);
    public volatile boolean serviceRegistered, serviceMissing;
    /**
     * awaitingEvents becomes true in waitForEvents and decides what the update*Active methods
     * report.
     */
    public volatile boolean conditionsActive, eventsActive, awaitingEvents;
    public final Collection<Job> jobs = new ArrayList<Job>();
    public final Collection<DiffJobResult> conditionEvents = new ArrayList<DiffJobResult>();
    public final Collection<JobResult> stateEvents = new ArrayList<JobResult>();
    public final Set<Long> activeJobIds = new HashSet<Long>();
    public final Set<Long> inactiveJobIds = new HashSet<Long>();
    /**
     * Keyed by job id. Each list holds at most one state per distinct query, because both
     * updateConditionState and getConditionState look for an equal query before adding one.
     */
    public final Map<Integer, Collection<ConditionState>> conditionStates = new HashMap<Integer, Collection<ConditionState>>();
    public final Context context;

    /**
     * Sends the condition request first, then the event request; each wrapper swallows its own
     * errors, so the second still goes out if the first fails.
     */
    public static void startActivities(Context ctx) {
        QueryManager.requestConditionQuery(ctx);
        QueryManager.requestEventQuery(ctx);
    }

    /**
     * The limit is checked before sending, so the call that finds failureCount above 20 still
     * sends its request; only later calls are skipped.
     */
    public static void requestQuery(Context ctx, String activityClassName, boolean requestEvents) {
        if (!queriesSuspended) {
            if (failureCount > 20) {
                queriesSuspended = true;
            }
            QueryRequester.sendQueryRequest(ctx, activityClassName);
        }
    }

    /**
     * Any Throwable, including one from the package lookups in QueryRequester, is logged rather
     * than propagated.
     */
    public static void requestConditionQuery(Context ctx) {
        try {
            QueryManager.requestQuery(ctx, conditionActivityName, false);
        } catch (Throwable t) {
            Logger2.logError(7325723829L, "tasker-query-condition", t);
        }
    }

    public static void requestEventQuery(Context ctx) {
        try {
            QueryManager.requestQuery(ctx, "me.weltevo.tasker.EventEditActivity", true);
        } catch (Throwable t) {
            Logger2.logError(28926823098L, "tasker-query-events", t);
        }
    }

    public QueryManager(Context context) {
        this.context = context;
    }

    public void log(String msg) {
    }

    /**
     * Clears the shared suspension so requestQuery sends again.
     */
    public void reset() {
        failureCount = 0;
        queriesSuspended = false;
    }

    /**
     * Returns true only when the flag actually changes after waitForEvents has been called.
     * Passing the current value again returns false and leaves the state untouched.
     */
    public boolean updateConditionsActive(boolean conditionsActive) {
        if (this.conditionsActive != conditionsActive) {
            this.conditionsActive = conditionsActive;
            return awaitingEvents;
        }
        return false;
    }

    public boolean updateEventsActive(boolean eventsActive) {
        if (this.eventsActive != eventsActive) {
            this.eventsActive = eventsActive;
            return awaitingEvents;
        }
        return false;
    }

    public void addActiveJobId(long id) {
        activeJobIds.add(id);
    }

    public void addInactiveJobId(long id) {
        inactiveJobIds.add(id);
    }

    public boolean removeActiveJobId(long id) {
        return activeJobIds.remove(id);
    }

    public boolean removeInactiveJobId(long id) {
        return inactiveJobIds.remove(id);
    }

    /**
     * Returns true when it stores something new. Example: with a stored state of result false and
     * generation 3 for this query, a call with false and 3 returns false, while false and 4, or
     * true and 3, overwrites the state and returns true. A placeholder created by
     * getConditionState counts as missing, so it is always filled.
     */
    public boolean updateConditionState(Job job, int generation, Query query, boolean result) {
        synchronized (conditionStates) {
            Collection<ConditionState> states = conditionStates.get(job.getId());
            if (states == null) { //create a new condition state
                states = new ArrayList<ConditionState>();
                conditionStates.put(job.getId(), states);
            } else {
                // Only the first state with an equal query is considered. If none matches, control
                // falls through and a new state is appended.
                for (ConditionState state : states) {
                    if (query.equals(state.getQuery())) {
                        if (state.isMissing() || state.getResult() != result || state.getGeneration() != generation) {
                            state.setResult(result);
                            state.setGeneration(generation);
                            log("updated CCS for " + job + " \t for query " + query + " --> " + result);
                            return true;
                        } else {
                            log("old CCS for " + job + " \t for query " + query + " did not need an update");
                            return false;
                        }
                    }
                }
            }
            final ConditionState newState = new ConditionState(job, query);
            newState.setResult(result);
            newState.setGeneration(generation);
            states.add(newState);

            log("added CCS for " + job + " \t for query " + query + " --> " + result);
            return true;
        }
    }

    public void addJob(Job newJob) {
        synchronized (jobs) {
            jobs.add(newJob);
        }
    }

    public boolean isServiceRegistered() {
        return serviceRegistered;
    }

    /**
     * Counts the latch down before setting the flag, so a waiter released by the latch may still
     * read serviceRegistered as false. The return value tells the caller whether an earlier
     * awaitService already timed out.
     */
    public boolean onServiceRegistered() {
        serviceLatch.countDown();
        log("registering from service");
        serviceRegistered = true;
        return serviceMissing;
    }

    /**
     * Prunes stale entries before adding, so the list only grows with events from the last minute.
     */
    public void addConditionEvent(DiffJobResult v) {
        log("onChange");
        removeOldConditionEvents();
        synchronized (conditionEvents) {
            conditionEvents.add(v);
        }
    }

    public void addStateEvent(JobResult v) {
        removeOldStateEvents();
        synchronized (stateEvents) {
            stateEvents.add(v);
        }
    }

    public void removeOldConditionEvents() {
        removeOldEvents(conditionEvents);
    }

    /**
     * Drops every record stamped more than one minute before now. Example: at now = 120000 ms the
     * cutoff is 60000, so a record stamped 59999 is removed and one stamped 60000 is kept. Removal
     * goes through the iterator, mid-loop, while holding the collection's own lock.
     */
    public final void removeOldEvents(final Collection<? extends JobRecord> events) {
        final long leasttime = System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS;
        synchronized (events) {
            for (Iterator i = events.iterator(); i.hasNext(); ) {
                final JobRecord s = (JobRecord) i.next();
                if (s.getTimestamp() < leasttime) {
                    log("removing old event");
                    i.remove();
                }
            }
        }
    }

    public void removeOldStateEvents() {
        removeOldEvents(stateEvents);
    }

    /**
     * Returns at once if already registered; otherwise it waits up to the given seconds for the
     * latch, and a zero wait only checks whether the latch is already open. A timeout or an
     * interrupt leaves okay false, marks the service missing and throws.
     */
    public final void awaitService(int seconds) throws ServiceMissingException {
        if (!serviceRegistered) {
            boolean okay = false;
            try {
                okay = serviceLatch.await(seconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            if (!okay) {
                serviceMissing = true;
                log("manager missing service");
                throw new ServiceMissingException();
            }
        }
    }

    /**
     * Sets awaitingEvents before waiting, so from then on any change to either active flag is
     * reported as true by the update methods. Returns whether either kind of query is currently
     * active.
     */
    public boolean waitForEvents() throws ServiceMissingException {
        awaitingEvents = true;
        awaitService(5);
        return eventsActive || conditionsActive;
    }

    public Collection<DiffJobResult> getConditionEvents(QueryTarget target) {
        return filterEvents(target, conditionEvents);
    }

    /**
     * Returns a matching job's state whose stored result differs from the given state. Example:
     * with state true, the first matching job whose stored result is false is returned. If no job
     * differs, the method returns null when every answer is known. It throws
     * NoSuchElementException when the service is not registered yet, or when any matching job
     * lacks an answer for this query.
     */
    public ConditionState getConditionState(QueryTarget target, boolean state) {
        final Query query = target.getQuery();
        boolean missing = false;
        try {
            awaitService(0);
        } catch (ServiceMissingException e) {
            missing = true;
        }
        // Locks are nested in the order jobs, then conditionStates; the other methods here each
        // take only one of the two.
        synchronized (jobs) {
            synchronized (conditionStates) {
                JOBS: for (Job job : jobs) {
                    if (!target.matchesJob(job)) {
                        continue; //wrong job
                    }

                    Collection<ConditionState> states = conditionStates.get(job.getId());
                    if (states != null) {
                        for (ConditionState ccs : states) {
                            if (query.equals(ccs.getQuery())) {
                                if (ccs.isMissing()) {
                                    log("ccs.isMissing() --> missing");
                                    missing = true; //query is missing
                                    continue JOBS;
                                }
                                if (ccs.getResult() && !state) {
                                    return ccs;
                                }
                                if (!ccs.getResult() && state) {
                                    return ccs;
                                }
                                continue JOBS; //nope; check next job
                            }
                        }
                    }

                    log("has no CCS for the query --> missing");
                    // Leaves a placeholder with a null result, so getQueriesForJob lists this
                    // query for the job and a later updateConditionState fills it in.
                    final ConditionState ccs = new ConditionState(job, query);
                    if (states == null) {
                        states = new ArrayList<ConditionState>();
                        conditionStates.put(job.getId(), states);
                    }
                    states.add(ccs); //already create the object for further queries
                    missing = true; //ignore the result
                }
            }
        }

        if (missing) {
            log("missing -> NoSuchElementException");
            throw new NoSuchElementException();
        }
        return null;
    }

    /**
     * Prunes first, then, under the lock, copies only the events that this target's use id has not
     * seen and whose job the target matches. The result is a fresh list, so callers can iterate it
     * without holding the lock.
     */
    public final <E extends JobRecord> Collection<E> filterEvents(QueryTarget target, Collection<E> events) {
        removeOldEvents(events);
        final Collection<E> ret = new ArrayList<E>();
        synchronized (events) {
            for (E event : events) {
                if (event.hasSeen(target.getUseId()) || !target.matchesJob(event.getJob())) {
                    continue;
                }
                ret.add(event);
            }
            return ret;
        }
    }

    public Collection<JobResult> getStateEvents(QueryTarget target) {
        log("looking for target: " + target.getJobMatcher() + " in set of " + stateEvents);
        return filterEvents(target, stateEvents);
    }

    /**
     * Waits up to five seconds for the service, then returns the matching job with the latest
     * last-activity time. On a tie the earlier job in the list wins because the comparison is
     * strict; null means no job matched.
     */
    public Job findBestJob(IJobMatcher filter) throws ServiceMissingException {
        awaitService(5);
        synchronized (jobs) {
            Job bestJob = null;
            for (Job job : jobs) {
                if (filter.matches2(job)) {
                    if (bestJob == null || bestJob.getLastActivityTime() < job.getLastActivityTime()) {
                        bestJob = job;
                    }
                }
            }
            return bestJob;
        }
    }

    /**
     * Returns the first matching job, in insertion order, whose last check result is an error
     * state, or null.
     */
    public Job findEnabledJob(IJobMatcher filter) throws ServiceMissingException {
        awaitService(5);
        synchronized (jobs) {
            for (Job job : jobs) {
                if (Job.CheckResult.isErrorState(job.getLastCheckResult()) && filter.matches2(job)) {
                    return job;
                }
            }
            return null;
        }
    }

    /**
     * Passes the settings' format version to isRepetitionReached and returns the first job, in
     * insertion order, for which that holds and the filter matches.
     */
    public Job findJobForCurrentUser(IJobMatcher filter) throws ServiceMissingException {
        awaitService(5);
        final int user = AppSettings.getInstance(context).getFormatVersion();
        synchronized (jobs) {
            for (Job job : jobs) {
                if (job.isRepetitionReached(user) && filter.matches2(job)) {
                    return job;
                }
            }
            return null;
        }
    }

    /**
     * Returns null rather than an empty set when the job has no state list. The HashSet collapses
     * queries that are equal.
     */
    public Collection<Query> getQueriesForJob(Job job) {
        final Collection<Query> ret = new HashSet<Query>();
        synchronized (conditionStates) {
            final Collection<ConditionState> states = conditionStates.get(job.getId());
            if (states == null) {
                return null;
            }
            for (ConditionState s : states) {
                ret.add(s.getQuery());
            }
            return ret;
        }
    }

    /**
     * Each job is added under its own lock acquisition, so a concurrent reader can see only part
     * of the batch.
     */
    public void addJobs(Collection<Job> jobs) {
        for (Job j : jobs) {
            addJob(j);
        }
    }

    /**
     * Boolean.FALSE never equals true, so this evaluates to true on every call.
     */
    public boolean isAvailable() {
        return !Boolean.FALSE.equals(true);
    }
}
