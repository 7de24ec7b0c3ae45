package me.weltevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.db.DatabaseHelper;
import app.support.AppSettings;
import app.support.Notifier;
import me.weltevo.activity.MainApplication;
import me.weltevo.activity.MainScreenTest;
import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** Drops the settings (and notifier) an earlier test in this process left behind. */
    @Before
    public void freshState() {
        AppSettings.instance = null;
        Notifier.instance = null;
    }

    static Notification changeNotification(NotificationManager manager, int id) {
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            if ("change".equals(n.getTag()) && n.getId() == id) {
                return n.getNotification();
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChangeIsNotifiedAndItsActionsReachTheServiceAndTheReceiver() throws Exception {
        HttpServer server = MainScreenTest.pageServer(page -> "<html><body><div id=\"main\">Price 10</div></body></html>");
        try {
            Application app = RuntimeEnvironment.getApplication();
            DatabaseHelper db = MainScreenTest.database(app);
            Job job = CheckerServiceTest.store(db, "http://127.0.0.1:" + server.getAddress().getPort() + "/prices");
            CheckerService service = Robolectric.buildService(CheckerService.class).create().get();
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

            // The first version of a new tracker counts as a change.
            service.onStartCommand(new Intent(app, CheckerService.class).putExtra("caller", 13), 0, 1);
            waitFor(() -> changeNotification(manager, job.getId()) != null);

            Notification note = changeNotification(manager, job.getId());
            assertNotNull(note);
            // An unpaid user gets the changed share without the diff preview (a pro feature), and
            // the disable action without mark-read.
            assertEquals(note.extras.getCharSequence(Notification.EXTRA_TEXT), note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            assertEquals(1, note.actions.length);
            // The large icon's picture fills the full height of its part.
            Bitmap icon = ((BitmapDrawable) note.getLargeIcon().loadDrawable(app)).getBitmap();
            assertTrue(Color.alpha(icon.getPixel(icon.getWidth() * 3 / 4, icon.getHeight() * 3 / 4)) > 0);

            // The delete intent reaches AppEventReceiver, which marks the version seen.
            Intent dismissed = shadowOf(note.deleteIntent).getSavedIntent();
            new AppEventReceiver().onReceive(app, dismissed);
            assertEquals(0, ((MainApplication) app).getUnseenStore().findByJobId(job.getId()).countUnacknowledged());

            // The disable action reaches the service with caller 9 and the tracker's id.
            Intent disable = shadowOf(note.actions[0].actionIntent).getSavedIntent();
            assertEquals(9, disable.getIntExtra("caller", -1));
            service.onStartCommand(disable, 0, 3);
            assertTrue(db.getJobStore().getJob(job.getId()).getDeactivated());
        } finally {
            server.stop(0);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
