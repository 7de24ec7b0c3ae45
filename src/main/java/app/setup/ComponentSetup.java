package app.setup;

import app.support.AppSettings;

/**
 * Turns manifest components on or off with the app's state: MainApplication calls it at start
 * and when the pro state changes, CheckerService when the connection changes. No component in
 * the manifest is switched this way, so there is nothing to turn yet.
 */
public final class ComponentSetup {

    private ComponentSetup() {
    }

    public static void setup(boolean migrated, AppSettings settings) {
        applyComponentState(migrated);
    }

    public static void refresh(boolean force) {
        applyComponentState(force);
    }

    public static void applyComponentState(boolean force) {
    }
}
