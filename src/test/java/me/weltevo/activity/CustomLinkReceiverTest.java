package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.support.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class CustomLinkReceiverTest {

    @Before
    public void freshSettings() {
        AppSettings.instance = null;
    }

    @Test
    public void aLicenceLinkIsRefusedAndProStaysLocked() {
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/unlock?key=0123456789"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(CustomLinkReceiver.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        CustomLinkReceiver activity = Robolectric.buildActivity(CustomLinkReceiver.class, link).setup().get();

        assertEquals("The link is not valid.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.getInstance(app).isProUnlocked());
        assertEquals(JobsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
