package app.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.updatecheck.UpdateListener;
import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private UpdateServer server;
    private Updater updater;

    @Before
    public void setUp() throws Exception {
        server = new UpdateServer();
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("updater-test", Context.MODE_PRIVATE);
        // The placeholder address stays in the code; the setting points the updater at loopback.
        prefs.edit().putString("update_url", server.getUrl()).commit();
        updater = new Updater(prefs, new UpdateListener(), new UpdateSource.UrlSource("http://updates.example/api/update"));
        UpdateConfig config = new UpdateConfig();
        config.setPackageName("me.weltevo");
        config.setVersionCode(171);
        updater.setConfig(config);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tellsADueUpdateFromNone() throws Exception {
        assertFalse(updater.check());
        assertFalse(updater.isDue());

        server.setLatest(172, "https://updates.example/weltevo-172.apk");
        assertTrue(updater.check());
        assertTrue(updater.isDue());
        assertEquals("https://updates.example/weltevo-172.apk", updater.getUpdateUrl());

        // After upgrading to the offered version nothing is due any more.
        updater.setRequiredVersion(171, 172);
        updater.config.setVersionCode(172);
        assertFalse(updater.isDue());
    }
}
