package me.weltevo.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.support.AppSettings;
import me.weltevo.service.CheckerService;

@RunWith(RobolectricTestRunner.class)
public class ActionFireReceiverTest {

    @Before
    public void freshSettings() {
        AppSettings.instance = null;
    }

    @Test
    public void aFiredActionReachesTheServiceAsCallEight() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        assertNotEquals(0, settings.getServiceMode());

        // The host fires the action the edit screen saved: 504 turns the background checks off.
        QueryTarget target = new QueryTarget();
        target.setSubscriptionType(504);
        target.setArguments(new ArrayList<>());
        Intent fire = new Intent("com.soldevo.locale.intent.action.FIRE_SETTING");
        fire.setPackage(app.getPackageName());
        fire.putExtra("com.soldevo.locale.intent.extra.BUNDLE", QueryTargetBundles.buildBundle(target, false, app));
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(fire);
        shadowOf(Looper.getMainLooper()).idle();

        Intent call = shadowOf(app).getNextStartedService();
        assertEquals(CheckerService.class.getName(), call.getComponent().getClassName());
        assertEquals(8, call.getIntExtra("caller", -1));

        Robolectric.buildService(CheckerService.class, call).create().startCommand(0, 1);
        assertEquals(0, settings.getServiceMode());
        assertEquals("Tasker", settings.getPrefs().getString("pref_service_off", null));
    }
}
