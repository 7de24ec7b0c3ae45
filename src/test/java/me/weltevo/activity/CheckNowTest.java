package me.weltevo.activity;

import static me.weltevo.activity.MainScreenTest.bindable;
import static me.weltevo.activity.MainScreenTest.database;
import static me.weltevo.activity.MainScreenTest.pageServer;
import static me.weltevo.activity.MainScreenTest.settle;
import static me.weltevo.activity.MainScreenTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.DatabaseHelper;
import me.weltevo.R;
import me.weltevo.jobs.Job;

/** Check all trackers now, check one tracker now. */
@RunWith(RobolectricTestRunner.class)
public class CheckNowTest {

    HttpServer server;
    final AtomicInteger requests = new AtomicInteger();
    /** The server answers once this is open; a test closes it to hold a check while it runs. */
    java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(0);
    DatabaseHelper db;
    Job prices, news;
    JobsActivity screen;

    @Before
    public void openScreen() throws Exception {
        server = pageServer(page -> {
            requests.incrementAndGet();
            try {
                gate.await(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return "<html><body><div id=\"main\">Page " + page + "</div></body></html>";
        });
        Application app = RuntimeEnvironment.getApplication();
        db = database(app);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        prices = store(db, base + "prices", "Prices");
        news = store(db, base + "news", "News");
        bindable(app);
        screen = Robolectric.buildActivity(JobsActivity.class, new Intent(app, JobsActivity.class)).setup().get();
        settle();
    }

    /** Long-presses the tracker's row and picks the popup row with the given menu id. */
    static void longPressAndPick(JobsActivity screen, int row, int itemId) {
        longPress(screen, row);
        android.view.Menu menu = screen.contextPopup.menu;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == itemId) {
                shadowOf(screen.contextPopup.dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + itemId);
    }

    static void longPress(JobsActivity screen, int row) {
        screen.jobListView.showContextMenuForChild(row(screen, row));
    }

    /** The list laid out, and its row. */
    static android.view.View row(JobsActivity screen, int row) {
        android.widget.ListView list = screen.jobListView;
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(row);
    }

    @After
    public void stopServer() {
        gate.countDown();
        server.stop(0);
    }

    static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    @Test
    public void checkAllFromTheMenuShowsTheBannerChecksEveryTrackerAndStopsTheSpinner() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.jobs_refresh_all);
        assertTrue(screen.refreshLayout.isRefreshing());
        assertNotNull(screen.snackbar);
        assertTrue(screen.snackbar.isShownOrQueued());

        assertTrue(waitFor(() -> !screen.refreshLayout.isRefreshing()));
        assertNotNull(db.getVersionStore().loadLatestForJob(prices.getId()));
        assertNotNull(db.getVersionStore().loadLatestForJob(news.getId()));
        // The row shows the state's text, not the name of the result.
        assertTrue(waitFor(() -> "Changed".equals(resultText(screen, 0))));
    }

    static String resultText(JobsActivity screen, int row) {
        return ((android.widget.TextView) row(screen, row).findViewById(R.id.element_job_lastCheck_result)).getText().toString();
    }

    @Test
    public void checkNowFromTheLongPressMenuChecksThatTrackerAlone() throws Exception {
        longPressAndPick(screen, 1, R.id.jobs_ctx_refresh);

        assertTrue(waitFor(() -> db.getVersionStore().loadLatestForJob(news.getId()) != null));
        assertEquals(null, db.getVersionStore().loadLatestForJob(prices.getId()));
        assertEquals(1, requests.get());
    }

    @Test
    public void cancelOnTheCheckingBannerStopsTheSpinnerAndThatCheck() throws Exception {
        gate = new java.util.concurrent.CountDownLatch(1);
        shadowOf(screen).clickMenuItem(R.id.jobs_refresh_all);
        assertTrue(waitFor(() -> requests.get() > 0));

        screen.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertFalse(screen.refreshLayout.isRefreshing());
        assertTrue(screen.checkerService.cancelledIds.contains(screen.checkCount));
    }

    @Test
    public void theLongPressMenuOfARunningCheckCancelsIt() throws Exception {
        gate = new java.util.concurrent.CountDownLatch(1);
        longPressAndPick(screen, 0, R.id.jobs_ctx_refresh);
        assertTrue(waitFor(() -> prices.getId() > 0 && screen.checkerService.findJobById(prices.getId()).isUpdated()));

        longPressAndPick(screen, 0, R.id.jobs_ctx_refresh);
        assertTrue(screen.checkerService.findJobById(prices.getId()).getPending());
        assertEquals(screen.getString(R.string.menu_context_cancel_check_feedback),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
