package me.weltevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.db.DatabaseHelper;
import me.weltevo.activity.MainScreenTest;
import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class ScheduledCheckTest {

    @Test
    public void theAlarmAndTheJobStartTheServiceAsScheduledAndTheExpiryGateDecides() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = MainScreenTest.pageServer(page -> {
            requests.incrementAndGet();
            return "<html><body><div id=\"main\">Prices</div></body></html>";
        });
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = MainScreenTest.database(app);
        Job job = CheckerServiceTest.store(db, "http://127.0.0.1:" + server.getAddress().getPort() + "/prices");
        CheckerService service = Robolectric.buildService(CheckerService.class).create().get();

        // The scheduler sets the next alarm (to AlarmReceiver) and the Wi-Fi job (to JobService).
        service.updateSchedule(true);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        JobInfo wifi = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1001);
        assertEquals(JobService.class.getName(), wifi.getService().getClassName());

        // The alarm reaches the receiver, which starts the service as a scheduled start.
        new AlarmReceiver().onReceive(app, fired);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(2, start.getIntExtra("caller", -1));

        // The expiry gate decides: past its deadline (and with no update on offer) it keeps the
        // due tracker unchecked, on the first start and on every later one.
        service.onStartCommand(start, 0, 2);
        service.onStartCommand(start, 0, 3);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        server.stop(0);
        assertFalse(service.timeBlocked);
        assertEquals(0, requests.get());
        assertNull(db.getVersionStore().loadLatestForJob(job.getId()));
    }
}
