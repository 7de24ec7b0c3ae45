package app.support;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The plain Application: MainApplication's start would load the config and create the channels first.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationChannelsTest {

    @Test
    public void channelsAreCreated() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.instance = null;
        NotificationChannels.channelsCreated = false; // a service started by an earlier test set it
        NotificationChannels channels = new NotificationChannels(context);
        channels.createAllChannels();

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("persistent_notification"));
        assertNotNull(nm.getNotificationChannelGroup("change_alert"));
        assertNotNull(nm.getNotificationChannel(channels.lastChannelId));
        assertNotNull(nm.getNotificationChannel("problematic_alerts"));
        assertNotNull(nm.getNotificationChannel("master_password_request"));
        assertNotNull(nm.getNotificationChannel("import_export"));
        // Urgent channels are for pro users only.
        assertNull(nm.getNotificationChannelGroup("urgent_change_alert"));
    }
}
