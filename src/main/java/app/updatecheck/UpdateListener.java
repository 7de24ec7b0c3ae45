package app.updatecheck;

import app.util.Logger2;

/**
 * Hears the result of each update check.
 */
public class UpdateListener {

    public void onChecked(boolean due, int versionCode, String url) {
        Logger2.logInfo(due ? "Update available: " + versionCode + " " + url : "No update");
    }
}
