package app.net;

import java.io.Serializable;

/**
 * A text as it goes through the filters, with the links found in it (offsets into the text) and
 * the page title.
 */
public class FilterTemplate implements Serializable {
	private static final long serialVersionUID = 1L;

	public String text;
	public HtmlEditor editor;
	public String title;

	public FilterTemplate(String text) {
		this(text, new HtmlEditor());
	}

	public FilterTemplate(String text, HtmlEditor editor) {
		this.text = text;
		this.editor = editor;
	}
}
