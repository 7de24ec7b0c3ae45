package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.DatabaseHelper;
import app.keystore.KeyStoreImpl;
import me.weltevo.R;
import me.weltevo.jobs.Job;
import me.weltevo.service.CheckerService;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Stores a tracker as the add flow does (AppState.toJob gives it the result New). */
    static Job store(DatabaseHelper db, String address, String name) {
        Job job = new Job(-1, address, "#main");
        job.setGuid(UUID.randomUUID());
        job.setName(name);
        job.setLastCheckResult(Job.CheckResult.New);
        job.setRealWebBrowser(false);
        db.getJobStore().insertJob(job);
        return job;
    }

    public static DatabaseHelper database(Application app) {
        DatabaseHelper db = new DatabaseHelper(app, new KeyStoreImpl(new File(app.getFilesDir(), "safe")));
        db.initStores();
        return db;
    }

    /** A started loopback server that answers each path (without its slash) with the HTML that page gives. */
    public static HttpServer pageServer(Function<String, String> page) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.apply(exchange.getRequestURI().getPath().substring(1)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Robolectric creates no service on bind; this hands the created service to bindService. */
    static CheckerService bindable(Application app) {
        ComponentName component = new ComponentName(app, CheckerService.class);
        CheckerService service = Robolectric.buildService(CheckerService.class).create().get();
        IBinder binder = service.onBind(new Intent().setComponent(component));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CheckerService.class), component, binder);
        return service;
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void theAppStartsFromTheManifestAndTheMainScreenListsTheStoredTrackers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        DatabaseHelper db = database(app);
        store(db, "http://127.0.0.1:9/prices", "Prices");
        store(db, "http://127.0.0.1:9/news", "News");
        bindable(app);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        JobsActivity activity = Robolectric.buildActivity(JobsActivity.class, launcher).setup().get();
        settle();

        ListAdapter rows = ((ListView) activity.findViewById(R.id.jobs_jobsView)).getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Prices", ((Job) rows.getItem(0)).getName());
        assertEquals("News", ((Job) rows.getItem(1)).getName());
    }
}
