package app.util;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeoutException;

import app.net.CompletionCallback;
import app.time.Clock;

/**
 * Tracks one activity at a time plus named pending deadlines, and lets threads wait until nothing
 * is running and a quiet period has passed.
 */
public class ActivityWaiter<ExceptionT extends Throwable> {
	/**
	 * Set by failWith() and kept until clearFailure(), so every later wait rethrows it.
	 */
	private transient ExceptionT failure;
	/** an index which increases every time the activity is updated. */
	private volatile int generation;
	private int timeoutMillis = 20000;
	private long lastActivityTime;
	private int maxRetries = 20;
	private String activityName;
	/** is an activity currently being performed? */
	private boolean busy;
	/** a task waiting for idle or just retrying */
	public class WaitToken {
		public volatile boolean interrupted = false;
		public final String name;
		public final Thread thread;
		public final long deadline;
		public final int generation;
		public WaitToken(String name, Thread thread, long deadline, int generation) {
			super();
			this.name = name;
			this.thread = thread;
			this.deadline = deadline;
			this.generation = generation;
		}
	}
	private final Map<String, WaitToken> waitTokens = new WeakHashMap<String, WaitToken>();
	private transient CompletionCallback<ExceptionT> callback;
	private final Map<String, Long> pendingDeadlines = new HashMap<String, Long>();
	private final Clock clock;
	
	public ActivityWaiter(Clock clock) {
		this.clock = clock;
	}

	private void rethrowFailure() throws ExceptionT {
		if (failure != null) throw failure;
	}
	
	/**
	 * true if no pending deadline is still ahead, no activity is running
	 * and the quiet period has passed since the last activity.
	 */
	private synchronized boolean checkReady(long quietPeriod) {
		long now = clock.now();
		final long lastActivityTime;
		// must not go back in time!
		if (this.lastActivityTime > now)
			lastActivityTime = this.lastActivityTime = now;
		else
			lastActivityTime = this.lastActivityTime;
		
		// If the clock stepped backwards, lastActivityTime was clamped to now above, so idleTime
		// is 0 rather than negative.
		int idleTime = (int)(now - lastActivityTime);
		
		final Map<String, Long> pendingDeadlines = this.pendingDeadlines;
		// Any single deadline still in the future blocks readiness; deadlines are never dropped on
		// expiry, only by removePending().
		for (Map.Entry<String, Long> deadline : pendingDeadlines.entrySet()) {
			if (deadline.getValue() > now) {
				log("Still waiting for " + deadline.getKey());
				return false;
			}			
		}
		if (busy) log("Activity still ongoing: " + activityName);
		return !busy && idleTime >= quietPeriod;
	}

	private void log(String msg) {
		System.out.println("weltevo::wait: " + msg);
	}

	/**
	 * wait until idle, unless we are already idle. woken up by endActivity().
	 * throw an exception if the activity is incomplete after a timeout.
	 */
	private void awaitIdle() throws InterruptedException, TimeoutException {
		synchronized (this) {
			long now;
			while (busy) {
				// May return early on notifyAll() from endActivity(), or spuriously; the loop
				// rechecks busy.
				this.wait(timeoutMillis);
				now = clock.now();
				
				// The timeout counts from the last activity, not from when waiting began, so
				// markActivity() keeps extending it.
				int elapsed = (int)(now - lastActivityTime);
				if (elapsed < timeoutMillis) continue;
				
				throw new TimeoutException("waiting for " + activityName);
			}
		}
	}

	/** wait for quiet period. waiting and retrying are just done with sleep(). */
	public void waitFor(int quietPeriod) throws ExceptionT {
		waitWithToken(quietPeriod, null);
	}

	/**
	 * The cast to ExceptionT is erased, so checked exceptions such as TimeoutException and
	 * InterruptedException propagate undeclared.
	 */
	@SuppressWarnings("unchecked")
	public void waitWithToken(int quietPeriod, WaitToken token) throws ExceptionT {
		try {
			if (token != null) synchronized (waitTokens) {
				waitTokens.put(token.name, token);
			}
			try {
				// If maxRetries passes without checkReady() succeeding, the method returns
				// normally instead of failing.
				for (int i=0; i<maxRetries; i++) {
					try {
						awaitIdle();
						rethrowFailure();
						Thread.sleep(quietPeriod);
					}
					catch (InterruptedException e) {
						// Only an interrupt requested through interruptWaiter() for this token is
						// absorbed; any other interrupt is logged and rethrown.
						if (token == null || !token.interrupted) {
							Logger2.logError(20180303L, "bad interrupt", e);
							throw e;
						}
						log("interrupted waiting");
						rethrowFailure();
						// token.deadline is used as a sleep length in milliseconds here, not as an
						// absolute time.
						Thread.sleep(token.deadline);// can also be interrupted
						rethrowFailure();
						if (checkReady(0)) break; // we're done
					}
					rethrowFailure();
					if (checkReady(quietPeriod)) break; // we're done
				}
			}
			finally {
				if (token != null) {
					// Under the same lock as interruptWaiter(): marking the token stops any later
					// interrupt, while a token already interrupted may have left the thread's flag
					// set, so it is cleared.
					synchronized (this) {
						if (!token.interrupted)
							token.interrupted = true;
						else
							Thread.interrupted(); // clear the flag
					}
					synchronized (waitTokens) {
						waitTokens.remove(token.name);
					}
				}
			}
		}
		catch (Throwable t) {
			// every exception passes through unchanged
			throw (ExceptionT) t;
		}
	}

	public void clearFailure() {
		this.failure = null;
	}

	/**
	 * Generation counter increases on every start of an activity
	 * and on every markActivity().
	 */
	public int getGeneration() {
		return generation;
	}

	/** false once the activity ended */
	public synchronized boolean isBusy() {
		return busy;
	}

	public void removePending(String id) {
		synchronized (this) {
			pendingDeadlines.remove(id);
		}
	}
	
	public void markActivity() {
		synchronized (this) {
			generation++;
			this.lastActivityTime = clock.now();
		}
	}
	
	/** any ending activity must signal this event to clear "busy"! */
	public void endActivity() {
		synchronized (this) {
			log("activity ended: " + activityName);
			this.busy = false;
			this.activityName = null;
			// mark the time for a quiet period
			this.lastActivityTime = clock.now();
			if (callback != null) {
				final CompletionCallback<ExceptionT> tmp = callback;
				callback = null;
				// callback is nulled before the call so it runs only once, even if onResult()
				// starts and ends another activity; it runs while holding this lock.
				tmp.onResult(failure);
			}
			notifyAll(); // wake up anything waiting for idle
		}
	}
	
	public void failWith(ExceptionT e) {
		// Must be set before endActivity() so the callback receives the failure.
		this.failure = e;
		endActivity();
	}

	/**
	 * any starting activity must call this method and then end the activity using
	 * endActivity() or failWith().
	 * @param activityName for logging only
	 */
	public void startActivity(String activityName) {
		synchronized (this) {
			log("activity started: " + activityName);
			this.activityName = activityName;
			busy = true;
			generation++;
			this.lastActivityTime = clock.now();
		}
	}
	
	/** how often can wait() sleep and check if ready? */
	public void setMaxRetries(int num) {
		this.maxRetries = num;
	}

	public void interruptWaiter(String id) {
		final WaitToken token;
		synchronized (waitTokens) {
			token = waitTokens.remove(id);
		}
		if (token != null) {
			synchronized (this) {
				// only interrupt an active token of the current generation
				if (!token.interrupted && token.generation == generation) {
					token.interrupted = true;
					token.thread.interrupt();
					log("interrupting waiting...");
				}
			}
		}
		else
			log("Interrupt not found!");
	}
	
	public void addPendingDeadline(String id, long time) {
		// time is an offset in milliseconds from now; a later call with the same id replaces the
		// earlier deadline.
		time = clock.now() + time;
		synchronized (this) {
			pendingDeadlines.put(id, time);
		}
	}
	
	public void setCallback(CompletionCallback<ExceptionT> callback) {
		this.callback = callback;
	}
	
	public synchronized void setTimeout(int millis) {
		timeoutMillis = millis;
	}
}
