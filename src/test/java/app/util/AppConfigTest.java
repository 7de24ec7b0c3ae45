package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void postedTaskRunsOnceTheLoadCompletes() {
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
