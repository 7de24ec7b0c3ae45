package me.weltevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.DatabaseHelper;
import app.db.IconCache;
import app.support.AppSettings;
import app.logs.LogRecord;
import app.store.Snapshot;
import me.weltevo.activity.MainScreenTest;
import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

    /** Drops the settings an earlier test in this process left behind. */
    @Before
    public void freshState() {
        AppSettings.instance = null;
    }

    @Test
    public void afterACheckOldVersionsExportsAndTheIconsOfPurgedTrackersAreRemoved() throws Exception {
        HttpServer server = MainScreenTest.pageServer(page -> "<html><body><div id=\"main\">Price 12</div></body></html>");
        try {
            Application app = RuntimeEnvironment.getApplication();
            DatabaseHelper db = MainScreenTest.database(app);
            long day = 24L * 60 * 60 * 1000;
            long now = System.currentTimeMillis();
            Job prices = CheckerServiceTest.store(db, "http://127.0.0.1:" + server.getAddress().getPort() + "/prices");
            Snapshot old = new Snapshot(now - 30 * day, "Price 10");
            db.getVersionStore().insertVersion(prices, old);
            LogRecord entry = new LogRecord();
            entry.setJob(prices.getId());
            entry.setBatch(999);
            entry.setTime(now - 10 * day);
            entry.setMsg("old check");
            db.getLogStore().insert(entry);
            // A tracker in the recycle bin for eight days, with its icon.
            Job binned = CheckerServiceTest.store(db, "http://127.0.0.1:9/binned");
            binned.setDeadline(now - 8 * day);
            db.getJobStore().updateJob(binned);
            IconCache.instance = null;
            File icon = IconCache.getInstance(app).iconFileForId(binned.getId());
            icon.createNewFile();
            File export = new File(new File(app.getCacheDir(), "exports"), "trackers.zip");
            export.getParentFile().mkdirs();
            export.createNewFile();
            export.setLastModified(now - 2 * day);

            CheckerService service = Robolectric.buildService(CheckerService.class).create().get();
            service.onStartCommand(new Intent(app, CheckerService.class).putExtra("caller", 13), 0, 1);
            NotificationsTest.waitFor(() -> !export.exists());

            assertFalse(export.exists());
            assertNull(db.getJobStore().getJob(binned.getId()));
            assertFalse(icon.exists());
            assertNull(db.getVersionStore().loadVersion(old.getId()));
            assertNull(db.getLogStore().loadEntries(prices.getId(), 999));
            assertEquals("Price 12", db.getVersionStore().loadLatestForJob(prices.getId()).getText().trim());
        } finally {
            server.stop(0);
        }
    }
}
