package me.weltevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.db.DatabaseHelper;
import app.html.ConnectivityChecker;
import app.util.AppConfig;
import me.weltevo.activity.MainScreenTest;
import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    static void connect(Application app, int type, boolean roaming) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.callInstanceMethod(info, "setRoaming", ClassParameter.from(boolean.class, roaming));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void roamingHoldsTheScheduleWhileWifiSetsItAndACaptivePortalIsReportedAsCheckIn() throws Exception {
        // The captive-portal reference answers like a portal: a redirect to its login page.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1/login");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        portal.start();
        AppConfig.putString("captive_portal_checks",
                "[{\"url\":\"127.0.0.1:" + portal.getAddress().getPort() + "/generate_204\",\"status\":\"204 \"}]");
        ConnectivityChecker.instance = null;
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        try {
            Application app = RuntimeEnvironment.getApplication();
            DatabaseHelper db = MainScreenTest.database(app);
            Job job = CheckerServiceTest.store(db, "http://127.0.0.1:" + closedPort + "/prices");
            CheckerService service = Robolectric.buildService(CheckerService.class).create().get();
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

            // By default checks run on Wi-Fi and mobile but not while roaming.
            connect(app, ConnectivityManager.TYPE_MOBILE, true);
            assertNull(shadowOf(alarms).getNextScheduledAlarm());
            JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            assertNotNull(jobs.getPendingJob(1001));
            assertNotNull(jobs.getPendingJob(1002));
            connect(app, ConnectivityManager.TYPE_WIFI, false);
            assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

            service.onStartCommand(new Intent(app, CheckerService.class).putExtra("caller", 13), 0, 1);
            NotificationsTest.waitFor(() -> db.getJobStore().getJob(job.getId()).getLastCheckResult() != Job.CheckResult.New);
            assertEquals(Job.CheckResult.WiFiCheckIn, db.getJobStore().getJob(job.getId()).getLastCheckResult());
            assertEquals("http://127.0.0.1/login", ConnectivityChecker.getInstance().loginUrl);
        } finally {
            portal.stop(0);
            AppConfig.putString("captive_portal_checks", ConnectivityChecker.DEFAULT_CHECKS_JSON);
            ConnectivityChecker.instance = null;
        }
    }
}
