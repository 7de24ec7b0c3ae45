package app.net;

import java.io.Serializable;

/**
 * A page text with the marks (links) found in it.
 */
public class FilterTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    public String text;
    public HtmlEditor editor;

    public FilterTemplate(String text, HtmlEditor editor) {
        this.text = text;
        this.editor = editor;
    }
}
