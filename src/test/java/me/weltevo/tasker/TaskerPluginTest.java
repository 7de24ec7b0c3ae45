package me.weltevo.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.support.AppSettings;
import me.weltevo.R;
import me.weltevo.jobs.JobSelector;
import me.weltevo.service.CheckerService;

@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {

	/** Robolectric creates no service on bind; this hands the created service to bindService. */
	static CheckerService bindable(Application app) {
		ComponentName component = new ComponentName(app, CheckerService.class);
		CheckerService service = Robolectric.buildService(CheckerService.class).create().get();
		IBinder binder = service.onBind(new Intent().setComponent(component));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CheckerService.class), component, binder);
		return service;
	}

	@Test
	public void theHostEditsAConditionOnlyForAPaidUserAndGetsItsBundleAndBlurb() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppSettings.instance = null;
		bindable(app);
		Intent edit = new Intent("com.soldevo.locale.intent.action.EDIT_CONDITION").setClass(app, ConditionEditActivity.class);

		ConditionEditActivity locked = Robolectric.buildActivity(ConditionEditActivity.class, edit).setup().get();
		assertTrue(locked.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(locked).getResultCode());

		AppSettings.getInstance(app).getHelper().onStatus(true); // paid, set by the test alone
		ConditionEditActivity editor = Robolectric.buildActivity(ConditionEditActivity.class, edit).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		editor.typeSpinner.setSelection(2); // contains
		editor.setQueryText("sold out");
		editor.useMatchingRadio.setChecked(true);
		editor.matchingText.setText("Shop");
		editor.finish(); // what back does in the host's task (Robolectric's back skips the override)

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		Bundle bundle = result.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
		assertTrue(QueryTargetBundles.isValidBundle(bundle, false));
		QueryTarget target = QueryTargetBundles.extractTarget(bundle, null);
		assertEquals(3, target.getSubscriptionType());
		assertEquals("sold out", target.getQuery().getQuery());
		assertEquals("Shop", ((JobSelector) target.getJobMatcher()).getQuery());
		assertTrue(result.getStringExtra("com.soldevo.locale.intent.extra.BLURB").startsWith("state: "));
		assertTrue(result.getStringExtra("com.soldevo.locale.intent.extra.BLURB").endsWith(" contains sold out"));
	}
}
