package me.weltevo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the alarms set by {@link app.support.AlertScheduler} (the next check and the
 * "backup" alarm) and starts the service as a scheduled start (caller 2). The key bytes in
 * extra "s" are handed on.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        CheckerService.launch(context, 2, extras != null ? extras : new Bundle());
    }
}
