package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A URL shared as text, or an http(s) link opened with the app, starts adding a tracker with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedUrlTest {

	static boolean offeredTo(Intent intent) {
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : found) {
			if (CreateJobFromUrlActivity.class.getName().equals(info.activityInfo.name))
				return true;
		}
		return false;
	}

	@Test
	public void sharedTextOpensTheRecorderWithItsUrl() {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Look at this: https://shop.example/item?id=7 cheap!");
		assertTrue(offeredTo(share));
		assertTrue(offeredTo(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/item"))));

		share.setClass(RuntimeEnvironment.getApplication(), CreateJobFromUrlActivity.class);
		CreateJobFromUrlActivity trampoline = Robolectric.buildActivity(CreateJobFromUrlActivity.class, share).setup().get();
		assertTrue(trampoline.isFinishing());
		Intent toList = shadowOf(trampoline).getNextStartedActivity();
		assertEquals(JobsActivity.class.getName(), toList.getComponent().getClassName());
		assertEquals("https://shop.example/item?id=7", JobsActivity.pendingJobId);
	}
}
