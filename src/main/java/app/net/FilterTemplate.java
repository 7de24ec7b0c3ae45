package app.net;

import java.io.Serializable;

/**
 * A text as it goes through the filters, with the links found in it (offsets into the text) and
 * the page title.
 */
public class FilterTemplate implements Serializable {
	public final String text;
	public final HtmlEditor editor;
	public String title;

	public FilterTemplate(String text) {
		this(text, new HtmlEditor());
	}

	public FilterTemplate(String text, HtmlEditor editor) {
		this.text = text;
		this.editor = editor;
	}
}
