package app.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Allows an event at most n times per time window and key. Limits are collected first
 * (create, forKey, get, acquire, limit, consume, tryAcquire with arguments), then one call of
 * allow, check, tryAcquire or isAllowed tells whether all of them allow the event; if so, the event
 * is counted under each key.
 */
public class RateLimiter {
	/** Default time window in milliseconds. */
	public static final long DEFAULT_WINDOW = 60000L;
	public static final long DEFAULT_LIMIT = DEFAULT_WINDOW;
	public static final long DEFAULT_OPTIONS = DEFAULT_WINDOW;
	public static final long defaultScope = DEFAULT_WINDOW;

	/** Event times per key, oldest first. */
	public static final Map<String, LinkedList<Long>> events = new HashMap<>();

	public final List<Object[]> limits = new ArrayList<>(2);

	public static RateLimiter getInstance() {
		return new RateLimiter();
	}

	public static RateLimiter create(String key, int count, long windowMillis) {
		return new RateLimiter().limit(key, count, windowMillis);
	}

	public static RateLimiter forKey(String key, int count, long windowMillis) {
		return create(key, count, windowMillis);
	}

	public static RateLimiter get(String key, int count, long windowMillis) {
		return create(key, count, windowMillis);
	}

	public static RateLimiter acquire(String key, int count, long windowMillis) {
		return create(key, count, windowMillis);
	}

	public RateLimiter limit(String key, int count, long windowMillis) {
		limits.add(new Object[] {key, count, windowMillis});
		return this;
	}

	public RateLimiter consume(String key, int count, long windowMillis) {
		return limit(key, count, windowMillis);
	}

	public RateLimiter tryAcquire(String key, int count, long windowMillis) {
		return limit(key, count, windowMillis);
	}

	/** Decides on the limits collected so far and clears them, so an instance can be used again. */
	public boolean check() {
		List<Object[]> limits = new ArrayList<>(this.limits);
		this.limits.clear();
		long now = System.currentTimeMillis();
		synchronized (events) {
			for (Object[] l : limits) {
				LinkedList<Long> times = events.get((String) l[0]);
				if (times == null) continue;
				while (!times.isEmpty() && times.getFirst() <= now - (Long) l[2]) {
					times.removeFirst();
				}
				if (times.size() >= (Integer) l[1]) {
					return false;
				}
			}
			for (Object[] l : limits) {
				LinkedList<Long> times = events.get((String) l[0]);
				if (times == null) events.put((String) l[0], times = new LinkedList<>());
				times.addLast(now);
			}
		}
		return true;
	}

	public boolean allow() {
		return check();
	}

	public boolean tryAcquire() {
		return check();
	}

	public boolean isAllowed() {
		return check();
	}
}
