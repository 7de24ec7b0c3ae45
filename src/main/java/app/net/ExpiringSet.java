/*
 * Keeps string keys, each tied to an absolute expiry time taken from the injected Clock, and drops
 * those whose expiry has passed before answering queries. Every method locks the entries list, and
 * hasEntries and contains call purgeExpired while already holding that lock, which Java allows
 * because monitors are reentrant. Because put updates keys in place, each key appears at most
 * once.
 */
package app.net;

import app.time.Clock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds a set of values until a given time.
 *
 * References older than that are invalidated and cleaned up opportunistically.
 */
public class ExpiringSet {

    public static class Entry {

        public final String key;
        public long expiry;

        public Entry(String key, long expiry) {
            this.key = key;
            this.expiry = expiry;
        }

        public static String getKey(Entry l) {
            return l.key;
        }

        public static long getExpiry(Entry l) {
            return l.expiry;
        }

        public static long setExpiry(Entry l, long newValue) {
            l.expiry = newValue;
            return newValue;
        }
    }

    public final Clock clock;
    public final List<Entry> entries = new ArrayList<>();

    public ExpiringSet(Clock clock) {
        this.clock = clock;
    }

    /**
     * Only entries whose expiry is strictly below now are removed, so an entry expiring exactly at
     * now still counts as present.
     */
    public final void purgeExpired(long now) {
        synchronized (entries) {
            for( Iterator<Entry> i = entries.iterator(); i.hasNext(); ) {
                Entry l = i.next();

                if( Entry.getExpiry(l) < now ) {
                    i.remove();
                }
            }
        }
    }

    public boolean hasEntries() {
        long now = clock.now();

        synchronized (entries) {
            purgeExpired(now);
            return !entries.isEmpty();
        }
    }

    /**
     * key is the receiver of equals, so a null key throws a NullPointerException once any entry
     * remains after purging.
     */
    public boolean contains(String key) {
        long now = clock.now();

        synchronized (entries) {

            purgeExpired(now);

            for( Entry l : entries ) {
                if( key.equals(Entry.getKey(l)) ) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * expiring is a duration, not a time: with now 1000 and expiring 500, expiry becomes 1500.
     */
    public void put(String key, long expiring) {
        long now = clock.now();
        long expiry = now + expiring;

        synchronized (entries) {
            for( Entry l : entries ) {

                if( Entry.getKey(l).equals(key) ) {

                    // Re-putting with a shorter duration never shortens an existing expiry, only
                    // extends it.
                    if( Entry.getExpiry(l) < expiry ) {
                        Entry.setExpiry(l, expiry);
                    }

                    return;
                }
            }

            entries.add(new Entry(key, expiry));
        }
    }

    /**
     * No purge happens here; the key is removed whether or not it has expired.
     */
    public void remove(String key) {
        synchronized (entries) {
            for( Iterator<Entry> i = entries.iterator(); i.hasNext(); ) {
                Entry l = i.next();

                if( Entry.getKey(l).equals(key) ) {
                    i.remove();
                }
            }
        }
    }
}
