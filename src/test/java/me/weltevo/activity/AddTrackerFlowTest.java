package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import me.weltevo.R;
import me.weltevo.jobs.AppState;
import me.weltevo.jobs.Job;
import me.weltevo.macros.MacroAction;

/**
 * The screens of "add a tracker": the recorder shows a page, "choose item" takes its source,
 * the selector screen picks an element, the filters screen goes on to the conditions, and each
 * screen hands RESULT_OK back so the list screen can save what AppState holds. Robolectric's
 * WebView runs no script, so the test sends the page's messages to the bridge as the page scripts
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class AddTrackerFlowTest {

	static final String URL = "https://shop.example/item";
	static final String PAGE = "<html><head><title>Item</title></head><body><h1>Item</h1>"
			+ "<p class=\"price\">Price: 42 EUR</p><p>Ships in 3 days</p></body></html>";

	@Before
	public void clearState() {
		AppState.clearInstance();
	}

	static void pageSends(String message) {
		RecordActivity.sJsBridge.message(message);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordedPageSelectedElementAndFiltersMakeTheTracker() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
				.putExtra("me.weltevo.record.url", URL);
		RecordActivity recorder = Robolectric.buildActivity(RecordActivity.class, start).setup().get();
		WebView view = RecordActivity.sWebView;
		assertEquals(URL, shadowOf(view).getLastLoadedUrl());
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, URL, null);
		client.doUpdateVisitedHistory(view, URL, false);
		client.onPageFinished(view, URL);

		// the page script reports the page ready, then answers "choose item" with its source
		pageSends("page-is-ready");
		ShadowActivity recorderShadow = shadowOf(recorder);
		assertTrue(recorderShadow.clickMenuItem(R.id.navigate_menu_chooseItem));
		pageSends("source8262913567: " + PAGE);

		ShadowActivity.IntentForResult toSelector = recorderShadow.getNextStartedActivityForResult();
		assertEquals(CssActivity.class.getName(), toSelector.intent.getComponent().getClassName());
		assertEquals(CssActivity.JobMode.NEW_JOB, toSelector.intent.getSerializableExtra("mode"));

		// the selector script marks the tapped element, then the user finishes the selection
		CssActivity selector = Robolectric.buildActivity(CssActivity.class, toSelector.intent).setup().get();
		pageSends("css-element-path: html > body > p.price");
		pageSends("choose-element-and-finish");

		ShadowActivity.IntentForResult toFilters = shadowOf(selector).getNextStartedActivityForResult();
		assertEquals(FiltersActivity.class.getName(), toFilters.intent.getComponent().getClassName());
		AppState state = AppState.getInstance();
		assertEquals("p.price", state.getUrl());
		assertEquals("Price: 42 EUR", state.getVersionInfo().text);

		FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, toFilters.intent).setup().get();
		filters.findViewById(R.id.filters_nextButton).performClick();
		ShadowActivity.IntentForResult toConditions = shadowOf(filters).getNextStartedActivityForResult();
		assertEquals(TriggerActivity.class.getName(), toConditions.intent.getComponent().getClassName());

		// the conditions step accepts; every screen then closes with RESULT_OK up to the list
		shadowOf(filters).receiveResult(toConditions.intent, Activity.RESULT_OK, new Intent());
		assertTrue(filters.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(filters).getResultCode());
		shadowOf(selector).receiveResult(toFilters.intent, Activity.RESULT_OK, new Intent());
		assertTrue(selector.isFinishing());
		shadowOf(recorder).receiveResult(toSelector.intent, Activity.RESULT_OK, new Intent());
		assertTrue(recorder.isFinishing());
		assertEquals(Activity.RESULT_OK, recorderShadow.getResultCode());

		// what the list screen saves: the recorded page, its selector and first version
		Job job = state.toJob();
		assertEquals(URL, job.getAddress());
		assertEquals("p.price", job.getCss());
		assertEquals(MacroAction.Type.Address, state.getMacros().get(0).getType());
		assertNotNull(state.getTransform());
		assertEquals("Price: 42 EUR", state.toVersion().getText());
	}
}
