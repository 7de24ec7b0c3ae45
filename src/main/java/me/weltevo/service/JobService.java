package me.weltevo.service;

import android.app.job.JobParameters;
import android.os.Bundle;
import android.util.Base64;

/**
 * Runs the jobs that {@link app.support.AlertScheduler} schedules per network type (ids 1001 and
 * 1002) and starts the service as a scheduled start (caller 2). The key bytes come as a Base64
 * string under "s" and go on as bytes, as alarms carry them.
 */
public class JobService extends android.app.job.JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Bundle extras = new Bundle();
        String key = params.getExtras().getString("s");
        if (key != null) {
            extras.putByteArray("s", Base64.decode(key, 0));
        }
        CheckerService.launch(this, 2, extras);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
