package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.net.FilterTemplate;
import filtering.FilterOptions;
import me.weltevo.R;
import me.weltevo.filter.FilterFactory2;
import me.weltevo.filter.StringFilter;
import me.weltevo.jobs.AppState;

/**
 * The filter chain editor and its live preview, and filters to and from the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterChainTest {

	static final String TEXT = "Item\n\nPrice: 42 EUR\n\nShips in 3 days";

	FiltersActivity filters;

	@Before
	public void openFilters() {
		AppState.clearInstance();
		AppState.getOrCreateInstance().setVersionInfo(new FilterTemplate(TEXT));
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FiltersActivity.class);
		filters = Robolectric.buildActivity(FiltersActivity.class, start).setup().get();
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void addedFilterIsPreviewedInTheEditorAndAppliedToTheChain() throws Exception {
		filters.findViewById(R.id.filters_newFilterButton).performClick();
		ShadowActivity.IntentForResult toEditor = shadowOf(filters).getNextStartedActivityForResult();
		AddFilterActivity editor = Robolectric.buildActivity(AddFilterActivity.class, toEditor.intent).setup().get();

		((Spinner) editor.findViewById(R.id.add_filter_filter_type)).setSelection(StringFilter.FilterType.START_AFTER.ordinal());
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) editor.findViewById(R.id.add_filter_pattern)).setText("Price: ");

		// the preview marks the part the filter takes away
		TextView preview = editor.findViewById(R.id.add_filter_preview);
		waitFor(() -> preview.getText() instanceof Spanned
				&& ((Spanned) preview.getText()).getSpans(0, TEXT.length(), ForegroundColorSpan.class).length > 0);
		Spanned marked = (Spanned) preview.getText();
		ForegroundColorSpan span = marked.getSpans(0, TEXT.length(), ForegroundColorSpan.class)[0];
		assertEquals("Item\n\nPrice: ", TEXT.substring(marked.getSpanStart(span), marked.getSpanEnd(span)));

		assertTrue(shadowOf(editor).clickMenuItem(R.id.add_filter_menu_done));
		shadowOf(filters).receiveResult(toEditor.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		// the chain's output, which the next new filter is previewed against
		assertEquals("42 EUR\n\nShips in 3 days", filters.templateFilter.text);
		ListView list = filters.findViewById(R.id.filters_filtersList);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void filtersCopiedToTheClipboardArePastedBackAfterTheOthers() {
		StringFilter filter = new FilterFactory2(StringFilter.FilterType.FIND_REPLACE)
				.createFilter("EUR\u2192€", new FilterOptions(FilterOptions.CASE_SENSITIVE));
		Intent edited = new Intent().putExtra("filter", filter).putExtra("filter_id", -1);
		filters.onActivityResult(6, Activity.RESULT_OK, edited);

		assertTrue(shadowOf(filters).clickMenuItem(R.id.filters_menu_export_clipboard));
		assertTrue(shadowOf(filters).clickMenuItem(R.id.filters_menu_import_clipboard));

		assertEquals(2, filters.filters.getFilters().size());
		StringFilter pasted = filters.filters.get(1);
		assertEquals(StringFilter.FilterType.FIND_REPLACE, pasted.getFilterType());
		assertEquals("EUR\u2192€", pasted.getUncompiledPattern());
		assertTrue(pasted.getFilterSettings().isCaseSensitive());
		assertEquals("Item\n\nPrice: 42 €\n\nShips in 3 days", filters.templateFilter.text);

		// the editor deletes the second filter
		filters.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("filter_id", 2));
		assertEquals(1, filters.filters.getFilters().size());
	}
}
