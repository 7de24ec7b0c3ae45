package app.updates;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import app.updatecheck.UpdateListener;
import app.util.StringUtils;

/**
 * Asks the update server for the latest version and keeps the answer, so that isDue tells whether
 * a newer version than the installed one is on offer. The preference "update_url" (in the store
 * given) replaces the source's address.
 */
public class Updater {
    private static final String KEY_VERSION = "upd_version";
    private static final String KEY_URL = "upd_url";
    private static final String KEY_CHECKED = "upd_checked";

    public final SharedPreferences prefs;
    public final UpdateListener listener;
    public final UpdateSource source;
    public UpdateConfig config;

    public Updater(SharedPreferences prefs, UpdateListener listener, UpdateSource source) {
        this.prefs = prefs;
        this.listener = listener;
        this.source = source;
    }

    public void setConfig(UpdateConfig config) {
        this.config = config;
    }

    /**
     * After an upgrade from previousVersion: an offer that the installed versionCode meets is
     * dropped.
     */
    public void setRequiredVersion(Integer previousVersion, int versionCode) {
        if (prefs.getInt(KEY_VERSION, 0) <= versionCode) {
            prefs.edit().remove(KEY_VERSION).remove(KEY_URL).apply();
        }
    }

    public boolean isDue() {
        return config != null && prefs.getInt(KEY_VERSION, 0) > config.versionCode;
    }

    public String getUpdateUrl() {
        return prefs.getString(KEY_URL, null);
    }

    /**
     * Asks the server (blocking; call off the main thread), keeps its answer, tells the listener
     * and returns isDue().
     */
    public boolean check() throws IOException {
        String url = prefs.getString("update_url", null);
        UpdateSource from = StringUtils.isEmpty(url) ? source : new UpdateSource.UrlSource(url);
        String answer = from.fetch(config);
        int version = 0;
        String link = null;
        if (!StringUtils.isEmpty(answer) && !answer.trim().equals("{}")) {
            try {
                JSONObject json = new JSONObject(answer);
                version = json.optInt("versionCode", 0);
                link = json.optString("url", null);
            } catch (JSONException e) {
                throw new IOException("update check: " + e.getMessage(), e);
            }
        }
        prefs.edit().putInt(KEY_VERSION, version).putString(KEY_URL, link)
                .putLong(KEY_CHECKED, System.currentTimeMillis()).apply();
        boolean due = isDue();
        listener.onChecked(due, version, link);
        return due;
    }
}
