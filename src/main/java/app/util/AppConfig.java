/*
 * Holds app settings as a key-to-value map: hard-coded defaults in values, and a working copy in
 * snapshot that the typed get and put methods read and write under a lock on snapshot itself. load
 * passes the defaults to Firebase Remote Config. When the fetch finishes, it copies each remote
 * value into snapshot according to the Java type of its default, and calls flush on both success
 * and failure. Work that must wait for that point goes through post into the InitGate, whose
 * initialize is what flush calls. getRules and getMessage turn JSON text stored under "jsp" and
 * "rmsg" into Rule and Message objects.
 */
package app.util;

import android.content.Context;

import app.error.WrappedException;
import app.html.ConnectivityChecker;
import app.sync.InitGate;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppConfig {

    /**
     * Defaults, filled once by the static block below. Their classes (Boolean, Long, String)
     * decide how load copies remote values. A numeric key must therefore be a long literal such as
     * 0L: an Integer default matches none of the three cases in load and is never updated.
     */
    public static final Map<String, Object> values = new HashMap<>(32);
    static {
        values.put("remote_loaded", false);
        values.put("use_time_disabling", true);
        values.put("migration_show", true);
        values.put("migration_allow_export", false);
        values.put("gpu_optimize", true);
        values.put("gpu_missing", true);
        values.put("speed", true);
        values.put("p1", false);
        values.put("xp_impossible", false);
        values.put("needs_terms", true);
        values.put("f_links", true);
        values.put("migration_info", "");
        values.put("migration_force", "");
        values.put("captive_portal_checks", ConnectivityChecker.DEFAULT_CHECKS_JSON);
        values.put("copyright", "");
        values.put("email", "info@app.example");
        values.put("website", "https://www.app.example");
        values.put("xp_trouble_url", "https://app.example/expansion-trouble.html");
        values.put("bg_kill_url", "https://app.example/background");
        values.put("rew_url", "https://app.example/features/info.html?id={0}");
        values.put("device_info_url", "");
        values.put("rmsg", "");
        values.put("jsp", "");
        // There are two escaping layers here. The Java literal yields JSON array text, and its
        // JSON-decoded element is the regex \w\.(wav|mp3|mp4|ogg|webm)(\?|$).
        values.put("url_blacklist", "[\"\\\\w\\\\.(wav|mp3|mp4|ogg|webm)(\\\\?|$)\"]");
        // 72L * 60L * 60L evaluates to the Long 259200; the L suffixes keep it a Long so load
        // routes it through putLong.
        values.put("refresh_seconds", 72L * 60L * 60L);
        values.put("alarm_manager_delay_seconds", 0L);
        values.put("wl_s", 9L * 60L + 59L);
        values.put("sk", 7L);
        values.put("uf", -1L);
        values.put("uf_min", 0L);
    }
    /**
     * Built after the static block, because static initializers run in textual order, so it starts
     * as an exact copy of the defaults. It is the only map the typed getters read.
     */
    public static final Map<String, Object> snapshot = new HashMap<>(values); // can be accessed from multiple threads

    public static final InitGate executor = new InitGate();

    /**
     * Pairs with flush, which load reaches after both a successful and a failed fetch.
     */
    public static void post(Runnable task) {
        executor.whenInitialized(task);
    }

    /**
     * Read-only view of the defaults, not of snapshot; load passes it to setDefaultsAsync.
     */
    public static Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    /**
     * A missing key unboxes null and throws NullPointerException, and a non-Boolean value throws
     * ClassCastException; use getBooleanOrDefault where the key may be absent.
     */
    public static boolean getBoolean(String key) {
        synchronized(snapshot) {
            return (Boolean)snapshot.get(key);
        }
    }

    public static boolean getBooleanOrDefault(String key, boolean def) {
        synchronized(snapshot) {
            Object o = snapshot.get(key);
            return o != null ? (Boolean)o : def;
        }
    }

    /**
     * Reads under the lock but converts outside it. Any Number becomes a Long through longValue,
     * e.g. an Integer 5 gives 5L. A missing key gives null, and a non-Number value throws
     * ClassCastException.
     */
    public static Long getLong(String key) {
        Number o;
        synchronized(snapshot) {
            o = (Number)snapshot.get(key);
        }
        if(o instanceof Long) {
            return ((Long)o);
        }else if(o != null) {
            return o.longValue();
        }else {
            return null;
        }
    }

    /**
     * Null or empty text gives an empty list without parsing. Otherwise the text must be a JSON
     * array of objects, and a parse error or a non-object element is rethrown as WrappedException.
     * A missing find or require stays null, and a missing replace becomes "".
     */
    public static List<Rule> getRules() throws WrappedException {
        List<Rule> result = new ArrayList<>(4);
        String value = AppConfig.getString("jsp");
        if(StringUtils.isEmpty(value)) {
            return result;
        }
        value = StringUtils.normalize(value);
        // Tested after trimming, so " [] " also counts. "{}" is caught here because an object
        // would fail the array parse.
        if(value.equals("{}") || value.equals("[]")) {
            return result;
        }
        try {
        JSONArray rules = new JSONArray(value);
        for(int i = 0; i < rules.length(); i++) {
            JSONObject a = rules.getJSONObject(i);
            Rule r = new Rule();
            r.find = a.optString("find", null);
            r.replace = a.optString("replace", "");
            r.require = a.optString("require", null);
            result.add(r);
        }
        } catch(JSONException e) {
            throw new WrappedException(e);
        }
        return result;
    }

    /**
     * Null whenever Message.parse rejects the text.
     */
    public static Message getMessage() {
        return Message.parse(getString("rmsg"));
    }

    public static String getString(String key) {
        synchronized(snapshot) {
            return (String)snapshot.get(key);
        }
    }

    /**
     * Looks up the default, not the current value, so the result is the type load will use;
     * unknown keys give null.
     */
    public static Class<?> getValueType(String key) {
        Object o = values.get(key);
        return o != null ? o.getClass() : null;
    }

    public static void putBoolean(String key, boolean b) {
        synchronized(snapshot) {
            snapshot.put(key, b);
        }
    }

    /**
     * Accepts null, which getLong then returns as null.
     */
    public static void putLong(String key, Long value) {
        synchronized(snapshot) {
            snapshot.put(key, value);
        }
    }

    public static void putString(String key, String s) {
        synchronized(snapshot) {
            snapshot.put(key, s);
        }
    }

    /**
     * Only null falls back to defaultValue; an empty string is returned as is.
     */
    public static String getStringOrDefault(String key, String defaultValue) {
        synchronized(snapshot) {
            String s = (String)snapshot.get(key);
            return s != null ? s : defaultValue;
        }
    }

    public static void flush() {
        executor.initialize();
    }

    /**
     * Hands the defaults to remote config and loads it; once the load completes, each value is
     * copied by the type of its default and flush runs what post queued.
     */
    public static void load(Context context) {
        // The listeners are given Runnable::run as executor, so they run directly on the thread
        // that completes the task.
        final FirebaseRemoteConfig remote = FirebaseRemoteConfig.getInstance(context);
        remote.setDefaultsAsync(getValues());
        remote.fetchAndActivate().addOnSuccessListener(Runnable::run, fetched -> {
            // Iterates the defaults, so only keys that have a default are copied. Each put takes
            // the snapshot lock on its own, so another thread may see some keys updated and others
            // not until the loop ends.
            for (String key : values.keySet()) {
                z4.m_2 value = remote.getValue(key);
                Class<?> type = getValueType(key);
                // The branch comes from the default, e.g. "sk" has default 7L, so it goes through
                // putLong.
                if (type == Boolean.class) {
                    putBoolean(key, value.c());
                } else if (type == Long.class) {
                    putLong(key, value.b());
                } else if (type == String.class) {
                    putString(key, value.a());
                }
            }
            flush();
        }).addOnFailureListener(Runnable::run, e -> flush());
    }

    /**
     * A regex rewrite gated by a plain substring. For example, with find "a+", replace "b" and
     * require "x", apply turns "xaa" into "xb" but leaves "aa" unchanged because it lacks "x".
     */
    public static class Rule {
        public String find;
        public String replace;
        public String require;
        public String apply(String s) {
            if(require != null && !s.contains(require)) {
                return s;
            }else if(find != null) {
                // find is a regex and replace uses replacement syntax, so "$1" inserts group 1 and
                // a literal '$' must be escaped; the default "" deletes each match.
                return s.replaceAll(find, replace);
            }else {
                return s;
            }
        }
    }

    /**
     * Fields read from JSON by parse. clicks and dismisses keep 2 and 1 when the JSON omits them,
     * and fromMillis and toMillis default to 0.
     */
    public static class Message {
        public String msg;
        public String key;
        public String url;
        public boolean browser;
        public int clicks = 2;
        public int dismisses = 1;
        public String action;
        public long fromMillis;
        public long toMillis;

        /**
         * Returns null for null or empty text, for "{}" after trimming, for JSON without "msg", or
         * on any exception, which is logged under "rmsg". key is read before the msg check but is
         * dropped with the result when msg is missing.
         */
        public static Message parse(String value) {
            if(StringUtils.isEmpty(value)) {
                return null;
            }
            value = StringUtils.normalize(value);
            if(value.equals("{}")) {
                return null;
            }
            Message result = new Message();
            try {
                JSONObject a = new JSONObject(value);
                result.msg = a.optString("msg", null);
                result.key = a.optString("key", null);
                if(result.msg == null) {
                    return null;
                }else {
                    result.url = a.optString("url", null);
                    result.browser = a.optBoolean("browser", false);
                    // The current field is passed as fallback, so {"msg":"hi"} yields clicks 2 and
                    // dismisses 1.
                    result.clicks = a.optInt("clicks", result.clicks);
                    result.dismisses = a.optInt("dismisses", result.dismisses);
                    result.action = a.optString("action", null);
                    result.fromMillis = a.optLong("fromMillis", 0L);
                    result.toMillis = a.optLong("toMillis", 0L);
                }
            }catch(Exception e) {
                Logger2.logError(202210221937L, "rmsg", e);
                return null;
            }
            return result;
        }
    }
}
