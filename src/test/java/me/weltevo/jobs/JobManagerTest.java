package me.weltevo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.AppContext;
import app.db.CachingMacroStore;
import app.db.DatabaseHelper;
import app.html.ReplayHttpClient;
import app.jobs.DiffListener;
import app.jobs.PageChecker;
import app.keystore.KeyStoreImpl;
import app.store.FilePageCache;
import app.store.Snapshot;
import filtering.FilterOptions;
import me.weltevo.activity.MainScreenTest;
import me.weltevo.filter.BeginningFilter;
import me.weltevo.filter.StringFilter;

@RunWith(RobolectricTestRunner.class)
public class JobManagerTest {
    Context context;
    DatabaseHelper db;
    JobManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(context, new KeyStoreImpl(new File(context.getFilesDir(), "safe")));
        db.initStores();
        manager = newManager();
    }

    JobManager newManager() {
        return new JobManager(db.getJobStore(), db.getLogStore(), db.getVersionStore(),
                new CachingMacroStore(db.getMacroStore()), db.getStore(),
                new FilePageCache(new File(context.getFilesDir(), "check-cache")));
    }

    static Job tracker(String address) {
        Job job = new Job(-1, address, "#main");
        job.setGuid(UUID.randomUUID());
        job.setLastCheckResult(Job.CheckResult.New);
        return job;
    }

    @Test
    public void addsDuplicatesRemovesAndReloadsTrackers() throws Exception {
        Job prices = tracker("http://prices.test/");
        prices.setName("Prices");
        StringFilter filter = new BeginningFilter("Total", new FilterOptions());
        manager.addJob(prices, null, null, Collections.singletonList(filter));
        Job news = tracker("http://news.test/");
        news.setDeactivated(true);
        manager.addJob(news, null, null, null);

        assertTrue(prices.getId() > 0);
        assertEquals(Arrays.asList(prices, news), manager.copyAllJobs());
        assertEquals(Arrays.asList(prices), manager.copyActiveJobs());

        Job copy = manager.duplicateJob(prices);
        assertNotEquals(prices.getId(), copy.getId());
        assertNotEquals(prices.getGuid(), copy.getGuid());
        assertEquals("Prices (1)", copy.getName());
        assertEquals(1, db.getStore().loadFilters(copy.getId()).size());
        assertEquals(copy, manager.findJobById(copy.getId()));

        manager.removeJob(prices);
        assertNull(manager.findJobById(prices.getId()));

        // a fresh manager reads the same trackers back from the store
        JobManager reloaded = newManager();
        reloaded.reload();
        assertEquals(2, reloaded.copyAllJobs().size());
        assertNull(reloaded.findJobById(prices.getId()));
        assertEquals("Prices (1)", reloaded.findJobById(copy.getId()).getName());
        assertEquals(Arrays.asList(copy), reloaded.copyActiveJobs());

        // a tracker moved to the recycle bin comes back as finished
        reloaded.markFinished(reloaded.findJobById(copy.getId()));
        JobManager again = newManager();
        again.reload();
        assertEquals(1, again.copyFinishedJobs().size());
        assertFalse(again.copyAllJobs().contains(copy));
    }

    static final DiffListener QUIET = new DiffListener() {
        public void onInserted(String text) {
        }

        public void onDeleted(String text) {
        }

        public void onRangeChanged(double score, double percentage) {
        }
    };

    @Test
    public void startJobChecksALoopbackPageAndStoresTheVersion() throws Exception {
        HttpServer server = MainScreenTest.pageServer(page -> "<html><head><title>Shop</title></head><body><div id=\"main\">Price 10</div></body></html>");
        try {
            Job job = tracker("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            job.setRealWebBrowser(false);
            manager.addJob(job, null, null, null);
            AppContext log = new AppContext(db.getLogStore(), job, record -> String.valueOf(record));

            PageChecker checker = manager.startJob(new ReplayHttpClient(log), job, QUIET, null, log);

            assertNotNull(checker);
            assertEquals(Job.CheckResult.ContentChanged, job.getLastCheckResult());
            assertFalse(job.isUpdated());
            Snapshot stored = db.getVersionStore().loadLatestForJob(job.getId());
            assertTrue(stored.getText().contains("Price 10"));
        } finally {
            server.stop(0);
        }
    }
}
