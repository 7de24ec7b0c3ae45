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
import android.content.BroadcastReceiver;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.db.DatabaseHelper;
import app.store.Snapshot;
import me.weltevo.activity.MainScreenTest;
import me.weltevo.jobs.Job;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.support.AppSettings;
import app.support.Notifier;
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

	/** The paid settings and the notifier bound to this test's app stay behind in statics. */
	@After
	public void resetStatics() {
		AppSettings.instance = null;
		Notifier.instance = null;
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

		// the host opens the editor again with the saved bundle
		edit.putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle);
		ConditionEditActivity again = Robolectric.buildActivity(ConditionEditActivity.class, edit).setup().get();
		assertEquals(2, again.typeSpinner.getSelectedItemPosition());
		assertEquals("Shop", again.matchingText.getText().toString());
	}

	/**
	 * The host's ordered query broadcast to the receiver the manifest names; answers its code and
	 * variables. (Robolectric hands an aborted ordered broadcast to no result receiver.)
	 */
	static Object[] query(Application app, Bundle bundle) throws Exception {
		Intent intent = new Intent("com.soldevo.locale.intent.action.QUERY_CONDITION").setPackage(app.getPackageName())
				.putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle)
				.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 4);
		String name = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(name).newInstance();
		BroadcastReceiver.PendingResult ordered = ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
				ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
				ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, true));
		ReflectionHelpers.callInstanceMethod(receiver, "setPendingResult", ClassParameter.from(BroadcastReceiver.PendingResult.class, ordered));
		receiver.onReceive(app, intent);
		return new Object[] { receiver.getResultCode(),
				receiver.getResultExtras(true).getBundle("net.dinglisch.android.tasker.extras.VARIABLES") };
	}

	@Test
	public void aContainsQueryIsUnknownUntilTheServiceAsksTheHostToRequeryThenSatisfiedWithVariables() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DatabaseHelper db = MainScreenTest.database(app);
		Job job = new Job(-1, "http://127.0.0.1:9/shop", "#main");
		job.setGuid(UUID.randomUUID());
		job.setName("Shop");
		job.setLastCheckResult(Job.CheckResult.ContentChanged);
		db.getJobStore().insertJob(job);
		Snapshot version = new Snapshot(System.currentTimeMillis(), "Blue shirt: sold out");
		version.setJobId(job.getId());
		db.getVersionStore().saveVersion(job, version);
		Robolectric.buildService(CheckerService.class).create();
		QueryTarget target = new QueryTarget();
		target.setSubscriptionType(3); // contains
		target.setArguments(new ArrayList<>()); // as the editor saves it
		target.setTextQuery("sold out");
		target.setJobMatcher(JobSelector.matchAll(false));
		Bundle bundle = QueryTargetBundles.buildBundle(target, false, app);
		target.setTextQuery("in stock");
		Bundle inStock = QueryTargetBundles.buildBundle(target, false, app);

		assertEquals(18, query(app, bundle)[0]);
		assertEquals(18, query(app, inStock)[0]);
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(7, update.getIntExtra("caller", 0));
		shadowOf(app).clearBroadcastIntents();
		Robolectric.buildService(CheckerService.class, update).create().startCommand(0, 2);

		List<String> asked = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.soldevo.locale.intent.action.REQUEST_QUERY".equals(sent.getAction())) {
				asked.add(sent.getStringExtra("com.soldevo.locale.intent.extra.ACTIVITY"));
			}
		}
		assertTrue(asked.contains(ConditionEditActivity.class.getName()));
		Object[] answer = query(app, bundle);
		assertEquals(16, answer[0]);
		assertEquals(String.valueOf(job.getId()), ((Bundle) answer[1]).getString("%watrackerid"));
		assertEquals(17, query(app, inStock)[0]);

		// an event re-query names the editor the host knows for events
		QueryManager.requestEventQuery(app);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent events = new Intent("net.dinglisch.android.tasker.ACTION_EDIT_EVENT").setPackage(app.getPackageName());
		assertEquals(app.getPackageManager().resolveActivity(events, 0).activityInfo.name,
				sent.get(sent.size() - 1).getStringExtra("com.soldevo.locale.intent.extra.ACTIVITY"));
	}
}
