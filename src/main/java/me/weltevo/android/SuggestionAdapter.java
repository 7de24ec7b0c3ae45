package me.weltevo.android;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.core.content.ContextCompat;

import me.weltevo.jobs.Job;

/**
 * Suggests the items (addresses, or trackers by their address) that contain the typed text, with
 * the typed part highlighted.
 */
public class SuggestionAdapter<T> extends ArrayAdapter<T> {
	private final List<T> all;
	private String typed = "";
	private int highlightColor;

	public SuggestionAdapter(Context context, int layout, List<T> items) {
		super(context, layout, new ArrayList<T>());
		this.all = items != null ? items : new ArrayList<T>();
	}

	public void setHighlightColor(int colorRes) {
		highlightColor = ContextCompat.getColor(getContext(), colorRes);
	}

	public void setHighlightColorAttr(int attr) {
		TypedValue value = new TypedValue();
		if (getContext().getTheme().resolveAttribute(attr, value, true))
			highlightColor = value.data;
	}

	public static String textOf(Object item) {
		return item instanceof Job ? ((Job) item).getAddress() : String.valueOf(item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		String text = textOf(getItem(position));
		SpannableString span = new SpannableString(text);
		int start = typed.isEmpty() ? -1 : text.toLowerCase(Locale.ROOT).indexOf(typed);
		if (start >= 0 && highlightColor != 0)
			span.setSpan(new ForegroundColorSpan(highlightColor), start, start + typed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(span);
		return view;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
				List<T> found = new ArrayList<T>();
				for (T item : all) {
					if (textOf(item).toLowerCase(Locale.ROOT).contains(query))
						found.add(item);
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
				clear();
				addAll((List<T>) results.values);
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object result) {
				return textOf(result);
			}
		};
	}
}
