/*
 * Declares the browsing session the html package works against: navigation and form submission,
 * page content and bytes, cookies, headers and settings. Nested callback interfaces let callers
 * plug in certificate checks, credential lookup and progress listening; CredentialStore and
 * TrustedFingerprints implement two of them. The nested IOException subclasses keep the parts of a
 * failure as fields beside the message.
 */
package app.html;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import me.weltevo.jobs.JobManager;
import me.weltevo.jobs.TrafficStats;
import me.weltevo.macros.MacroAction;

import app.cookie.Cookie2;

import org.apache.http.client.ClientProtocolException;

public interface WebSession {
	
	/**
	 * Returning true accepts the certificate for the given target.
	 */
	interface CertificateVerifier {
		boolean verify(X509Certificate cert, String target);
	}
	
	interface SessionListener {
		void onStatus(String status);
		void onProgress(double progress);
		
		void onMessage(String message);
	}
	
	/**
	 * Lookup on a realm basis.
	 */
	interface CredentialLookup {
		/**
		 * @return -- array of {name, password} or null if not found
		 */
		String[] lookup(String host, String realm);
	}
	

	interface StringPairMatcher {
		boolean matches(String string, String string2);
	}

	HtmlDocument getResponse();

	boolean supportsJavaScript();

	void addHeader(String name, String value) throws SessionException, TimeoutException;

	void setCaptiveCheck(CertificateVerifier verifier);

	String getCurrentUrl();

	void close();

	boolean isRedirected();

	/**
	 * Sends the form given to the server.
	 */
	void submitForm(HtmlForm form) throws MalformedURLException, ClientProtocolException, HttpStatusException,
	        RedirectException, CertPathValidatorException;

	boolean isLoaded();

	void reload();

	String getContent() throws TimeoutException;

	List<Cookie2> getCookies();

	void setFollowRedirects(boolean followRedirects);

	void fillForm(HtmlForm form) throws IOException;

	void setUserAgent(String userAgent);

	void setSecure(boolean secure);
	
	void setNetworkState(JobManager.ConnectionType connectionState);

	void addCookies(List<Cookie2> list, Set<String> omitted);

	TrafficStats getBrowserInfo();

	List<MacroAction> getMacros();

	byte[] getBytes();

	void setReferer(String referer);

	void navigate(String url) throws MalformedURLException, ClientProtocolException, HttpStatusException,
	        RedirectException, CertPathValidatorException;

	void setForm(SessionListener listener);

	void setSpeed(ConnectionSpeed speed);

	void setTimeout(int connectionTimeout);

	void setCredentials2(StringPairMatcher matcher);

	void setHeaders(String domain, String lowerCase, Map<String, String> value) throws SessionException;

	void setCookie(String lowerCase, String value) throws SessionException;

	void setSelector(CredentialLookup lookup);

	void setTitle(String title);


	/**
	 * Classes nested in an interface are implicitly public and static, so these exceptions are
	 * used as WebSession.CertificateMismatchException and so on without any session instance. The
	 * message joins host, detail and fingerprint, and the fields keep them apart so handlers need
	 * not parse it.
	 */
	class CertificateMismatchException extends IOException {
		public final String detail;
		public final String fingerprint;
		public final String host;

	    public CertificateMismatchException(String detail, String fingerprint, String host) {
	        super("Certificate for host: " + host + ": " + detail + " - Fingerprint " + fingerprint);
			this.detail = detail;
			this.fingerprint = fingerprint;
			this.host = host;
	    }

		public String getDetail() {
			return detail;
		}

		public String getFingerprint() {
			return fingerprint;
		}

		public String getHost() {
			return host;
		}
	}

	/**
	 * E.g. code 404, reason Not Found and body x give the message received HTTP status code 404:
	 * Not Found (x); a null reason or body prints as null.
	 */
	class HttpStatusException extends IOException {
		public final int code;
		public final String reason;
		public final String body;

	    public HttpStatusException(int code, String reason, String body) {
	        super("received HTTP status code " + code + ": " + reason + " (" + body + ")");
	        this.code = code;
	        this.reason = reason;
	        this.body = body;
	    }

		public int getStatusCode() {
			return code;
		}

		public String getReason() {
			return reason;
		}

		public String getBody() {
			return body;
		}
	}
	
	/**
	 * The message is fromUrl, an arrow, then toUrl, e.g. a --> b.
	 */
	class RedirectException extends IOException {
		public final String fromUrl;
		public final String toUrl;

	    public RedirectException(String fromUrl, String toUrl) {
	        super(fromUrl + " --> " + toUrl);
	        this.fromUrl = fromUrl;
	        this.toUrl = toUrl;
	    }

		public String getFromUrl() {
			return fromUrl;
		}

		public String getToUrl() {
			return toUrl;
		}
	}
	
	/**
	 * Carries only a message; addHeader, setHeaders and setCookie declare it.
	 */
	class SessionException extends IOException {
		 public SessionException(String message) {
		        super(message);
		    }		
	}
}
