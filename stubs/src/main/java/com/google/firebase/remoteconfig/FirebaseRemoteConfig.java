package com.google.firebase.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.internal.a_2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.config.ConfigFetcher;
import app.config.ConfigStorage;
import app.config.ConfigValue;
import z4.m_2;

/**
 * Stand-in for Firebase Remote Config (not served). It fetches nothing from a network: a load
 * activates what the on-device cache (app.config, the library's own cache classes) holds, which is
 * nothing unless something stored it, and completes at once, so values read as the defaults.
 */
public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static FirebaseRemoteConfig instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ConfigFetcher activated;
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        activated = ConfigFetcher.getInstance(executor,
                ConfigStorage.getInstance(context.getApplicationContext(), "frc_activate.json"));
    }

    public static synchronized FirebaseRemoteConfig getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(context);
        }
        return instance;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        synchronized (defaults) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                defaults.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return Tasks.forResult(null);
    }

    /** Completes with false: nothing new was fetched. */
    public Task<Boolean> fetchAndActivate() {
        activated.getValue();
        return Tasks.forResult(false);
    }

    public m_2 getValue(String key) {
        a_2 config = activated.getValue();
        if (config != null && config.c().has(key)) {
            return new ConfigValue(config.c().optString(key), VALUE_SOURCE_REMOTE);
        }
        synchronized (defaults) {
            if (defaults.containsKey(key)) {
                return new ConfigValue(defaults.get(key), VALUE_SOURCE_DEFAULT);
            }
        }
        return new ConfigValue("", VALUE_SOURCE_STATIC);
    }
}
