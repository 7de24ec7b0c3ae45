package app.html;

import java.io.IOException;

import app.net.UrlUtils;
import app.util.StringUtils;

/** Definitions and operations concerning urls. */
public class UrlChecks {

	/**
	 * Checks that the protocol of the url is http or https.
	 * This forbids file:// urls for instance, or ftp and other protocols.
	 */
	public static void checkHttpUrl(String url) throws InvalidUrlException {
		String protocol = UrlUtils.protocolOf(url);
		if (!isHttpScheme(protocol)) {
			throw new InvalidUrlException(url);
		}
	}
	
	public static boolean isHttpScheme(String scheme) {
		return StringUtils.equalsIgnoreCaseSafe(scheme, "http")
				|| StringUtils.equalsIgnoreCaseSafe(scheme, "https");
	}
	
	public static class InvalidUrlException extends IOException {

		public InvalidUrlException(String message) {
			super(message);
		}
		
	}
}
