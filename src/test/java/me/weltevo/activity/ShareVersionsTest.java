package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.db.DatabaseHelper;
import app.support.AppSettings;
import me.weltevo.R;
import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class ShareVersionsTest {

    static Uri shared(ShadowActivity shadow) throws InterruptedException {
        Intent chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            MainScreenTest.settle();
            chooser = shadow.getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("me.weltevo.fileprovider", uri.getAuthority());
        return uri;
    }

    @Test
    public void theHistoryMenuSharesTheVersionsAsZipAndTheirNumbersAsCsv() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Paid is set here, by test code only: both exports are pro.
        AppSettings.getInstance(app).getPrefs().edit().putBoolean("xp_pro", true).commit();
        DatabaseHelper db = MainScreenTest.database(app);
        Job job = MainScreenTest.store(db, "http://127.0.0.1:9/prices", "Prices");
        ChangesActivityTest.version(db, job, 1000, "Price 10 EUR");
        ChangesActivityTest.version(db, job, 2000, "Price 12 EUR");
        MainScreenTest.bindable(app);
        ChangesActivity activity = ChangesActivityTest.open(app, job);
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(shadow.clickMenuItem(R.id.changes_menu_exportToFolder));
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(shared(shadow)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
                entries++;
        }
        assertEquals(2, entries);

        assertTrue(shadow.clickMenuItem(R.id.changes_menu_export_csv));
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        try (InputStream in = app.getContentResolver().openInputStream(shared(shadow))) {
            in.transferTo(csv);
        }
        String table = csv.toString("UTF-8");
        assertTrue(table, table.contains("10") && table.contains("12"));
        assertEquals(3, table.trim().split("\n").length);
    }
}
