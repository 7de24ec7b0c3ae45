package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {

    @Test
    public void proStaysLockedForAnUnpaidUser() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("sync-test", Context.MODE_PRIVATE);
        SettingsSync sync = new SettingsSync(prefs, context);
        List<Boolean> heard = new ArrayList<>();
        sync.addListener(heard::add);

        sync.checkAndSendRequest(context);
        assertFalse(sync.shouldOptimizeGpu());
        assertFalse(sync.isUpdateDue());

        // A licence link is refused, so pro stays locked and listeners hear no change.
        assertFalse(sync.handleLink("https://links.example/unlock?key=abc"));
        assertFalse(sync.verifyUserAndTrack("https://xp.pagewatch.example/u/1"));
        assertFalse(sync.shouldOptimizeGpu());
        assertEquals(List.of(false), heard);
    }
}
