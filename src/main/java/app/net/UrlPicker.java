package app.net;

/**
 * Picks the first address that is there.
 */
public class UrlPicker {

	public static String firstNonNull(String... urls) {
		for (String url : urls) {
			if (url != null) return url;
		}
		return null;
	}
}
