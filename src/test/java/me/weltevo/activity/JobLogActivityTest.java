package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import java.util.List;
import java.util.logging.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.DatabaseHelper;
import app.logs.LogRecord;
import app.support.AppSettings;
import me.weltevo.jobs.Job;
import me.weltevo.macros.MacroAction;
import me.weltevo.service.CheckerService;

@RunWith(RobolectricTestRunner.class)
public class JobLogActivityTest {

    static void log(DatabaseHelper db, Job job, int batch, String msg, String p1, String p2, String p3) {
        LogRecord record = new LogRecord();
        record.setJob(job.getId());
        record.setBatch(batch);
        record.setTime(1000L * batch);
        record.setLevel(Level.SEVERE.intValue());
        record.setMsg(msg);
        record.setParam1(p1);
        record.setParam2(p2);
        record.setParam3(p3);
        db.getLogStore().insert(record);
    }

    /** Opens the log of one check as the history menu does and taps the quick fix of its snackbar. */
    static void applyQuickFix(Application app, Job job, int batch) throws InterruptedException {
        Intent intent = new Intent(app, JobLogActivity.class).putExtra("jobid", job.getId()).putExtra("batch", batch);
        JobLogActivity activity = Robolectric.buildActivity(JobLogActivity.class, intent).setup().get();
        MainScreenTest.settle();
        Button fix = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        fix.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theLogOfACheckOffersToAllowItsRedirectAndToTrustItsCertificate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Paid is set here, by test code only: trusting a certificate is pro.
        AppSettings.getInstance(app).getPrefs().edit().putBoolean("xp_pro", true).commit();
        DatabaseHelper db = MainScreenTest.database(app);
        Job job = MainScreenTest.store(db, "http://127.0.0.1:9/prices", "Prices");
        // The first batches were purged as old logs, so batch numbers are no pager positions.
        log(db, job, 4, "ssl_fail", "127.0.0.1", "unknown issuer", "ab:cd");
        log(db, job, 6, "redirect_forbidden", "http://127.0.0.1:9/prices", "http://127.0.0.1:9/login", "0");
        CheckerService service = MainScreenTest.bindable(app);

        applyQuickFix(app, job, 6);
        List<MacroAction> macros = service.getMacroRepo().loadMacros(job.getId());
        assertEquals(1, macros.size());
        assertEquals(MacroAction.Type.Redirect, macros.get(0).getType());
        assertEquals("http://127.0.0.1:9/prices", macros.get(0).getOriginUrl());

        applyQuickFix(app, job, 4);
        macros = service.getMacroRepo().loadMacros(job.getId());
        assertEquals(2, macros.size());
        assertEquals(MacroAction.Type.TrustCert, macros.get(1).getType());
        assertEquals("ab:cd", macros.get(1).getData());
    }
}
