package me.weltevo.android;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Whether the system exempts this app from battery optimisation; null where the system has no
 * such setting (before API 23) or cannot tell.
 */
public class BatteryOptimization {

    public static Boolean getState(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null ? null : pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
