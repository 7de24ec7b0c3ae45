package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.support.AppSettings;
import me.weltevo.service.CheckerService;

@RunWith(RobolectricTestRunner.class)
public class ActionActivityTest {

    @Before
    public void freshSettings() {
        AppSettings.instance = null;
    }

    @Test
    public void theServiceSwitchShortcutTurnsTheBackgroundChecksOff() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        assertNotEquals(0, settings.getServiceMode());

        Intent shortcut = null;
        for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (info.getId().equals("toggle")) {
                shortcut = info.getIntent();
            }
        }
        assertEquals("me.weltevo.service.action.TOGGLE_SERVICE", shortcut.getAction());

        shadowOf(app).clearStartedServices();
        ActionActivity activity = Robolectric.buildActivity(ActionActivity.class, shortcut).create().get();
        assertTrue(activity.isFinishing());
        Intent call = shadowOf(app).getNextStartedService();
        assertEquals(CheckerService.class.getName(), call.getComponent().getClassName());

        Robolectric.buildService(CheckerService.class, call).create().startCommand(0, 1);
        assertEquals(0, settings.getServiceMode());
        assertEquals("shortcut", settings.getPrefs().getString("pref_service_off", null));
    }
}
