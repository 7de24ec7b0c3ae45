package app.filter;

import java.util.ArrayList;
import java.util.List;

import jodd.jerry.Jerry;

import app.AppContext;
import app.html.HtmlDocument;
import app.net.FilterTemplate;
import app.net.HtmlEditor;
import me.weltevo.filter.FilterResult;
import me.weltevo.filter.StringFilter;

/**
 * Turns a page into the text a tracker watches: selects the part named by the tracker's CSS
 * selector chain, renders it as text (or as HTML), then runs the text filters over it in order.
 */
public class FilterApplier {
	public final FilterTemplate page;
	public final List<StringFilter> filters = new ArrayList<>();
	public AppContext log;
	public String url;
	public FilterTemplate selected;

	public FilterApplier(FilterTemplate page) {
		this.page = page;
	}

	public void init(AppContext log, String url) {
		this.log = log;
		this.url = url;
	}

	/**
	 * @return false when the selector matches nothing on the page
	 */
	public boolean prepare(String css, boolean searchHtml) {
		HtmlDocument doc = new HtmlDocument(page.text == null ? "" : page.text);
		Jerry title = doc.getRoot().$("head title");
		doc.setSelectionChain(css != null && css.trim().length() > 0 ? css : null);
		if (doc.selection == null || doc.selection.length() == 0) {
			log.logCount("elements", 0, url, css);
			return false;
		}
		selected = doc.render(searchHtml);
		selected.title = title.length() > 0 ? title.text().trim() : null;
		return true;
	}

	public void addFilters(List<StringFilter> filters) {
		if (filters != null) {
			this.filters.addAll(filters);
		}
	}

	public FilterTemplate build() {
		String text = selected.text;
		HtmlEditor editor = selected.editor;
		for (StringFilter filter : filters) {
			FilterResult result = filter.apply(text);
			result.applyEdits(editor);
			text = result.buildText(text);
		}
		FilterTemplate out = new FilterTemplate(text, editor);
		out.title = selected.title;
		return out;
	}
}
