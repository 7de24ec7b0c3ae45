package me.weltevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.DatabaseHelper;
import app.store.Snapshot;
import me.weltevo.activity.MainScreenTest;
import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class CheckerServiceTest {

    static Job store(DatabaseHelper db, String address) {
        Job job = new Job(-1, address, "#main");
        job.setGuid(UUID.randomUUID());
        job.setLastCheckResult(Job.CheckResult.New);
        job.setRealWebBrowser(false);
        db.getJobStore().insertJob(job);
        return job;
    }

    @Test
    public void startedWithCaller13TheServiceChecksEveryTrackerAndStoresItsVersion() throws Exception {
        HttpServer server = MainScreenTest.pageServer(page -> "<html><body><div id=\"main\">Page " + page + "</div></body></html>");
        try {
            Application app = RuntimeEnvironment.getApplication();
            DatabaseHelper db = MainScreenTest.database(app);
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Job prices = store(db, base + "prices");
            Job news = store(db, base + "news");

            Intent start = new Intent(app, CheckerService.class).putExtra("caller", 13);
            Robolectric.buildService(CheckerService.class, start).create().startCommand(0, 1);

            Snapshot first = null, second = null;
            for (int i = 0; i < 200 && (first == null || second == null); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                first = db.getVersionStore().loadLatestForJob(prices.getId());
                second = db.getVersionStore().loadLatestForJob(news.getId());
            }
            assertNotNull(first);
            assertNotNull(second);
            assertTrue(first.getText().contains("Page prices"));
            assertTrue(second.getText().contains("Page news"));
            assertEquals(Job.CheckResult.ContentChanged, db.getJobStore().getJob(prices.getId()).getLastCheckResult());
        } finally {
            server.stop(0);
        }
    }
}
