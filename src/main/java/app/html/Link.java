package app.html;

/**
 * A link on a page: the CSS path of its element, its text and its address.
 */
public class Link {
	public final String css;
	public final String text;
	public final String url;

	public Link(String css, String text, String url) {
		this.css = css;
		this.text = text;
		this.url = url;
	}

	public String getCss() {
		return css;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}
}
