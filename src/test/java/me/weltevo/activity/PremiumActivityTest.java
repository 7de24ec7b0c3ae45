package me.weltevo.activity;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.support.AppSettings;
import me.weltevo.R;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    @Before
    public void freshSettings() {
        AppSettings.instance = null;
    }

    @Test
    public void startingThePurchaseLeavesProLocked() {
        ActivityController<PremiumActivity> controller = Robolectric.buildActivity(PremiumActivity.class).setup();
        PremiumActivity activity = controller.get();

        activity.findViewById(R.id.start).performClick();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppSettings.getInstance(activity).isProUnlocked());
        controller.destroy();
    }
}
