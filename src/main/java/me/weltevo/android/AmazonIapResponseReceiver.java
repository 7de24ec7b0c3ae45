/*
 * Broadcast receiver whose onReceive only reads the Amazon flavor flag and does nothing with the
 * context or intent.
 */
package me.weltevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import config.Flavor;

public class AmazonIapResponseReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean amazonBuild = Flavor.amazon;
    }
}
