package app.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugCommandsTest {

    @Test
    public void ordinaryTextIsNoCommandAndLeavesTheSchedulerLog() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.instance = null;
        assertNull(new DebugCommands().runDebugCommand("show me the log", context));
        assertFalse(AppSettings.getInstance(context).isSchedulerLogging());
    }
}
