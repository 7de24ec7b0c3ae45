package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import app.db.DatabaseHelper;
import app.store.Snapshot;
import app.support.AppSettings;
import me.weltevo.R;
import me.weltevo.jobs.Job;
import me.weltevo.service.CheckerService;

@RunWith(RobolectricTestRunner.class)
public class ChangesActivityTest {

    static Snapshot version(DatabaseHelper db, Job job, long time, String price) {
        StringBuilder page = new StringBuilder();
        for (int i = 1; i <= 40; i++)
            page.append("Line ").append(i).append(" of the shop page\n");
        Snapshot version = new Snapshot(time, page.append(price).toString());
        version.setJobId(job.getId());
        version.setLogId(7);
        db.getVersionStore().insertVersion(job, version);
        return version;
    }

    static ChangesActivity open(Application app, Job job) throws InterruptedException {
        Intent intent = new Intent(app, ChangesActivity.class).putExtra("job", job.getId());
        ChangesActivity activity = Robolectric.buildActivity(ChangesActivity.class, intent).setup().get();
        MainScreenTest.settle();
        return activity;
    }

    @Test
    public void theHistoryShowsTheDiffStepsBackAndForthAndItsMenuActsOnTheShownVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Paid is set here, by test code only: protect, collapse and long-press menus are pro.
        AppSettings.getInstance(app).getPrefs().edit().putBoolean("xp_pro", true).commit();
        DatabaseHelper db = MainScreenTest.database(app);
        Job job = MainScreenTest.store(db, "http://127.0.0.1:9/prices", "Prices");
        version(db, job, 1000, "Price 10 EUR");
        Snapshot second = version(db, job, 2000, "Price 12 EUR");
        Snapshot third = version(db, job, 3000, "Price 15 EUR");
        CheckerService service = MainScreenTest.bindable(app);

        ChangesActivity activity = open(app, job);
        ShadowActivity shadow = shadowOf(activity);
        TextView diff = activity.findViewById(R.id.changes_diff);
        TextView index = activity.findViewById(R.id.changes_version_index);
        assertTrue(diff.getText().toString(), diff.getText().toString().contains("15"));
        assertTrue(index.getText().toString().contains("3"));

        activity.onPressPrev(null);
        MainScreenTest.settle();
        assertEquals(second.getId(), activity.versionDiff.getToVersion());
        assertTrue(diff.getText().toString().contains("12"));
        activity.onPressNext(null);
        MainScreenTest.settle();
        assertEquals(third.getId(), activity.versionDiff.getToVersion());

        assertTrue(shadow.clickMenuItem(R.id.changes_menu_protect_version));
        assertTrue(db.getVersionStore().loadVersion(third.getId()).isDeleted());
        assertTrue(shadow.clickMenuItem(R.id.changes_menu_keepAllHistory));
        assertTrue(service.findJobById(job.getId()).getKeepAllHistory());
        assertTrue(shadow.clickMenuItem(R.id.changes_menu_collapseContext));
        MainScreenTest.settle();
        assertTrue(service.findJobById(job.getId()).getCollapseDiffContext());
        Spanned collapsed = (Spanned) diff.getText();
        assertFalse(collapsed.toString().contains("Line 20 of"));
        collapsed.getSpans(0, collapsed.length(), ClickableSpan.class)[0].onClick(diff);
        MainScreenTest.settle();
        assertTrue(diff.getText().toString().contains("Line 20 of"));

        assertTrue(shadow.clickMenuItem(R.id.changes_menu_visit_www));
        assertEquals("http://127.0.0.1:9/prices", shadow.getNextStartedActivity().getDataString());
        assertTrue(shadow.clickMenuItem(R.id.changes_menu_log));
        Intent log = shadow.getNextStartedActivity();
        assertEquals(JobLogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals(7, log.getIntExtra("batch", -1));
        assertTrue(shadow.clickMenuItem(R.id.changes_menu_share_url));
        assertEquals("http://127.0.0.1:9/prices", shadow.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shadow.clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadow.clickMenuItem(R.id.menu_help));
        assertEquals(HelpActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The protected version stays; the one before it goes.
        assertTrue(shadow.clickMenuItem(R.id.changes_menu_delete_version));
        assertNotNull(db.getVersionStore().loadVersion(third.getId()));
        activity.onPressPrev(null);
        MainScreenTest.settle();
        assertTrue(shadow.clickMenuItem(R.id.changes_menu_delete_version));
        MainScreenTest.settle();
        List<Integer> left = db.getVersionStore().listVersionIds(job.getId());
        assertEquals(2, left.size());
        assertFalse(left.contains(second.getId()));

        // Long press on delete: delete the others keeps only the shown version and the protected one.
        activity.onPressPrev(null);
        MainScreenTest.settle();
        activity.onContextItemSelected(new RoboMenuItem(R.id.change_url_ctx_delete_other_versions));
        MainScreenTest.settle();
        assertEquals(2, db.getVersionStore().listVersionIds(job.getId()).size());
    }
}
