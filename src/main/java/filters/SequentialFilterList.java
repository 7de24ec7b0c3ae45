package filters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.net.FilterTemplate;
import app.net.HtmlEditor;
import me.weltevo.filter.FilterResult;
import me.weltevo.filter.StringFilter;

/**
 * The text filters of one tracker in the order they run. Filter ids start at 1 (position + 1).
 * applyAll remembers, per filter, the lines left after it and the characters it took away.
 */
public class SequentialFilterList implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<StringFilter> filters = new ArrayList<>();
	private List<Integer> lineCounts = new ArrayList<>();
	private List<Long> offsets = new ArrayList<>();

	public List<StringFilter> getFilters() {
		return filters;
	}

	public StringFilter get(int position) {
		return filters.get(position);
	}

	public void add(StringFilter filter) {
		filters.add(filter);
	}

	public void remove(StringFilter filter) {
		filters.remove(filter);
	}

	public void removeAt(int position) {
		filters.remove(position);
	}

	public void replace(int filterId, StringFilter filter) {
		filters.set(filterId - 1, filter);
	}

	public void move(int from, int to) {
		filters.add(to, filters.remove(from));
	}

	public int getFilterId(StringFilter filter) {
		return filters.indexOf(filter) + 1;
	}

	public FilterTemplate applyAll(FilterTemplate input) {
		return applyUntil(input, filters.size());
	}

	/**
	 * Runs the first count filters over a copy of the input; a run over all of them keeps their
	 * effects for getLineCount and getOffset.
	 */
	public FilterTemplate applyUntil(FilterTemplate input, int count) {
		String text = input.text == null ? "" : input.text;
		HtmlEditor editor = input.editor == null ? new HtmlEditor() : input.editor.copy();
		List<Integer> lines = new ArrayList<>();
		List<Long> removed = new ArrayList<>();
		for (int i = 0; i < count && i < filters.size(); i++) {
			FilterResult result = filters.get(i).apply(text);
			result.applyEdits(editor);
			String out = result.buildText(text);
			lines.add(out.isEmpty() ? 0 : out.split("\n", -1).length);
			removed.add((long) (text.length() - out.length()));
			text = out;
		}
		if (count >= filters.size()) {
			lineCounts = lines;
			offsets = removed;
		}
		FilterTemplate out = new FilterTemplate(text, editor);
		out.title = input.title;
		return out;
	}

	/** Lines left after the filter at this position, as of the last apply. */
	public int getLineCount(int position) {
		return position < lineCounts.size() ? lineCounts.get(position) : 0;
	}

	/** Characters the filter at this position took away, as of the last apply. */
	public long getOffset(int position) {
		return position < offsets.size() ? offsets.get(position) : 0;
	}
}
