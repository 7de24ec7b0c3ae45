package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

// The plain Application: MainApplication's start would load the config and create the channels first.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppConfigTest {

    @Test
    public void postedTaskRunsOnceTheLoadCompletes() {
        AppConfig.executor.initialized = false; // an app started by an earlier test loaded it
        AtomicInteger runs = new AtomicInteger();
        AppConfig.post(runs::incrementAndGet);
        assertEquals(0, runs.get());

        AppConfig.load(RuntimeEnvironment.getApplication());
        assertEquals(1, runs.get());
        // Nothing came from a network: the defaults stand.
        assertFalse(AppConfig.getBoolean("remote_loaded"));
        assertEquals("info@app.example", AppConfig.getString("email"));
        assertEquals(Long.valueOf(7L), AppConfig.getLong("sk"));

        AppConfig.post(runs::incrementAndGet);
        assertEquals(2, runs.get());
    }
}
