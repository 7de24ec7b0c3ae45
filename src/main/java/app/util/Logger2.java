/*
 * Provides a replaceable process-wide logger. The static logInfo, logError and isEnabled go
 * through getInstance, which creates a default Logger2 on first use, and setInstance can swap in a
 * subclass. The default prints to standard output and error. Its putInt, putLong, putBoolean and
 * putDate all funnel into putString, which does nothing here, so a subclass overriding putString
 * receives every typed value as text.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger2 {
    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    public static volatile Logger2 instance;
    /**
     * SimpleDateFormat is not thread-safe, so putDate formats under a lock on this shared
     * instance.
     */
    public final static SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
    public long time;
    public boolean enabled;

    /**
     * Checks once without the lock and again inside it, so only one default instance is created
     * when threads race on first use.
     */
    public static Logger2 getInstance() {
        if(instance == null) {
            synchronized(Logger2.class) {
                if(instance == null) {
                    instance = new Logger2();
                }
                return instance;
            }
        }else {
            return instance;
        }
    }

    /**
     * enabled starts false on a default instance.
     */
    public static boolean isEnabled() {
        return getInstance().enabled;
    }

    public static void logInfo(String message) {
        getInstance().print(message);
    }

    public static void logError(long code, String message, Throwable ex) {
        getInstance().printError(code, message, ex);
    }

    public void print(String message) {
        System.out.println(message);
    }

    public void printError(long code, String message, Throwable ex) {
        System.err.println("error code: " + code + ", message: " + message);
        if(ex != null) {
            ex.printStackTrace();
        }
    }

    public void putString(String key, String value) {
    }

    public void putInt(String key, int param) {
        putString(key, String.valueOf(param));
    }

    public void putLong(String key, long param) {
        putString(key, String.valueOf(param));
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    /**
     * Formats as day, full English month name and four-digit year in the default time zone, then
     * passes the text to putString.
     */
    public void putDate(String key, long millis) {
        String formatted;
        synchronized(df) {
            formatted = df.format(new Date(millis));
        }
        putString(key, formatted);
    }

    public static void setInstance(Logger2 instance) {
        synchronized(Logger2.class) {
            Logger2.instance = instance;
        }
    }

    public void logEvent(String object, String event) {
        System.out.println("event: " + object + ": " + event);
    }

    public void setTime(long time) {
        this.time = time;
    }
}
