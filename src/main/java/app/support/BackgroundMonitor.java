/*
 * Checks whether background wake-ups happened on time. scheduleWake stores three values in a
 * private SharedPreferences file: the wall-clock target, the elapsed realtime at scheduling, and
 * the elapsed realtime expected at the target. handleAwake clears the target once it is reached.
 * determineWakeState compares the stored values with now to pick a WakeStatus and reports the
 * result through AnalyticsLogger.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class BackgroundMonitor {
    public static final long MISSED_ALARM_TOLERANCE = 20000;
    public static final long CPU_CHANGE_TOLERANCE = 600000;
    private static final String TARGET_TIME = "tt"; // bg wake/awake target time
    private static final String CPU_TIME = "cpu"; // elapsed realtime when last scheduled or awake
    private static final String CPU_NEXT_TIME = "ctu"; // expected elapsed realtime at the target time

    public final SharedPreferences prefs;
    public Long lastCheckTime;
    public boolean notAutoStarted;


    public BackgroundMonitor(Context context) {
        this.prefs = context.getSharedPreferences("bg.pref", Context.MODE_PRIVATE);
    }

    public void scheduleWake(Long targetTime) {
        String msg;
        if (targetTime != null) {
            // delta is the wall-clock wait, so cpuTime + delta predicts the elapsed realtime at
            // the target. A null target removes only the target key.
            long delta = targetTime - System.currentTimeMillis();
            long cpuTime = SystemClock.elapsedRealtime();
            prefs.edit().putLong(TARGET_TIME, targetTime)
                    .putLong(CPU_TIME, cpuTime)
                    .putLong(CPU_NEXT_TIME, cpuTime + delta).apply();
            Exception e = new Exception();
            // Index 3 is the frame three calls above scheduleWake, whose method and line go into
            // the log message.
            StackTraceElement who = e.getStackTrace()[3];
            msg = "Scheduled for " + formatTargetTime(targetTime) + " by " + who.getMethodName() + ":" + who.getLineNumber();
        } else {
            prefs.edit().remove(TARGET_TIME).apply();
            msg = "Scheduling for never";
        }
        log(msg);
    }

    public final boolean isWithinWindow(long ms, long cpu, long tolerance) {
        // The tolerance is inclusive at both ends.
        return Math.abs(cpu - ms) <= tolerance;
    }

    public boolean isNotAutoStarted() { return notAutoStarted; }

    public boolean wasRecentlyChecked() {
        // lastCheckTime is set only by determineWakeState after it passes the restart check. The
        // window is 30,000 ms either side of now.
        return lastCheckTime != null && isWithinWindow(lastCheckTime, System.currentTimeMillis(), 30000);
    }

    public WakeStatus onAppStart(long time) {
        WakeStatus status = determineWakeState(time);
        log("App start: " + status);
        return status;
    }

    public void onAwake(long time) {
        handleAwake(time, true);
    }

    public final WakeStatus determineWakeState(long time) {
        final long targetTime = prefs.getLong(TARGET_TIME, -1);
        if (targetTime == -1) {
            return WakeStatus.NotScheduled;
        }

        final long lastCpuTime = prefs.getLong(CPU_TIME, -1);
        // targetTime and lastCpuTime were read before this call, so the classification below uses
        // the old values even if handleAwake clears them.
        handleAwake(time, false);

        final long delta = targetTime - time;
        // up to 20 seconds early or 20 minutes late
        if (delta < MISSED_ALARM_TOLERANCE && delta > -1200000L) {
            AnalyticsLogger.reportAwoken();
            return WakeStatus.WithinTarget;
        }
        if (delta > 0) {
            return WakeStatus.ScheduleInFuture;
        }

        final long cpuTime = SystemClock.elapsedRealtime();
        // Elapsed realtime below 600,000 ms means the device booted less than 10 minutes ago.
        if (cpuTime < CPU_CHANGE_TOLERANCE) {
            // could be a system restart
            AnalyticsLogger.logAutostarted();
            return WakeStatus.DeviceRestarted;
        }

        log("Killed: expected at " + formatTargetTime(targetTime));
        lastCheckTime = time;
        // Elapsed realtime counts from boot, so a value below the stored one means a reboot
        // happened. NotAutoStarted is returned only when the predicted wake realtime is also still
        // ahead of now.
        if (lastCpuTime > cpuTime) {
            final long expectedWakeTime = prefs.getLong(CPU_NEXT_TIME, -1);
            if (expectedWakeTime > cpuTime) {
                // device restarted since scheduling and the app was not started
                AnalyticsLogger.reportNotAutostarted();
                notAutoStarted = true;
                return WakeStatus.NotAutoStarted;
            }
        }

        notAutoStarted = false;
        AnalyticsLogger.reportKilled();
        return WakeStatus.Killed;
    }

    public final void handleAwake(long time, boolean analytics) {
        // With no target, only CPU_TIME is refreshed. A reached target is also removed, and only
        // the onAwake path reports a keep-alive. A target still in the future leaves prefs
        // unchanged.
        final long targetTime = prefs.getLong(TARGET_TIME, -1);
        if (targetTime == -1) {
            final long cpuTime = SystemClock.elapsedRealtime();
            prefs.edit().putLong(CPU_TIME, cpuTime).apply();
            log("Awake but not scheduled anyway");
            return;
        }

        if (targetTime <= time) {
            final long cpuTime = SystemClock.elapsedRealtime();
            prefs.edit().putLong(CPU_TIME, cpuTime).remove(TARGET_TIME).apply();
            log("Awake and clearing target time");
            if (analytics) {
                AnalyticsLogger.reportKeepAlive();
            }
        }
    }

    public final void log(String message) {
        System.out.println("background health: " + message);
    }

    public final String formatTargetTime(long targetTime) {
        return AnalyticsLogger.formatTime(targetTime);
    }

    public enum WakeStatus {
        NotScheduled, DeviceRestarted, WithinTarget, ScheduleInFuture, Killed, NotAutoStarted
    }


}
