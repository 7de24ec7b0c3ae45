package me.weltevo.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.weltevo.exe.ExecutionEnv;
import me.weltevo.jobs.JobSelector;

@RunWith(RobolectricTestRunner.class)
public class QueryTargetBundlesTest {

	@Test
	public void hostVariablesAreFilledIntoTheTargetReadBackFromTheBundle() throws Exception {
		ExecutionEnv.ParamSetting user = new ExecutionEnv.ParamSetting("user");
		user.setOverwriteWith("%login");
		QueryTarget target = new QueryTarget();
		target.setArguments(new ArrayList<>(Collections.singletonList(user)));
		target.setJobMatcher(JobSelector.parse("News %site", 1));
		target.setSubscriptionType(2);

		Bundle bundle = QueryTargetBundles.buildBundle(target, true,
				RuntimeEnvironment.getApplication());

		assertTrue(QueryTargetBundles.isValidBundle(bundle, false));
		assertFalse(QueryTargetBundles.isValidBundle(new Bundle(), false));
		assertEquals("%login", bundle.getString("me.weltevo.tasker.VAR_ARG_login"));
		assertEquals("%site", bundle.getString("me.weltevo.tasker.VAR_ARG_site"));
		assertEquals("me.weltevo.tasker.VAR_ARG_login me.weltevo.tasker.VAR_ARG_site",
				bundle.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));
		// the host puts each variable's value in place of its name
		bundle.putString("me.weltevo.tasker.VAR_ARG_login", "alice");
		bundle.putString("me.weltevo.tasker.VAR_ARG_site", "Shop");
		List<String> used = new ArrayList<>();

		QueryTarget read = QueryTargetBundles.extractTarget(bundle, used);

		assertEquals(2, read.getSubscriptionType());
		assertEquals("alice", read.getArguments().iterator().next().getOverwriteWith());
		assertEquals("News Shop", ((JobSelector) read.getJobMatcher()).getQuery());
		assertEquals(2, used.size());
	}
}
