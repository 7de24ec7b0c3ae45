package app.html;

import java.net.MalformedURLException;
import java.security.cert.CertPathValidatorException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import app.AppContext;
import app.cookie.Cookie2;
import me.weltevo.jobs.JobManager;
import me.weltevo.jobs.TrafficStats;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds request settings and results as public fields; subclasses perform the actual navigation.
 */
public abstract class BaseRequest implements WebSession {
	public final Collection<SessionListener> listeners;
	public String url;
	public int timeout;
	public String content;
	public boolean done;
	public String userAgent;
	public boolean followRedirects;
	public String charset;
	public boolean keepAlive;
	public Set<String> cookieNames;
	public final Collection<StringPairMatcher> validators;
	public final TrafficStats jobList;
	public CertificateVerifier errorHandler;
	public ConnectionSpeed waiter;
	public CredentialLookup resultHandler;
	public List<Cookie2> cookies;
	public byte[] body;
	public AppContext context;
	public volatile JobManager.ConnectionType networkType = JobManager.ConnectionType.WIFI;

	
	public BaseRequest(AppContext context) {
		this.context = context;
		listeners = new ArrayList<SessionListener>();
		jobList = new TrafficStats();
		validators = new ArrayList<StringPairMatcher>(); 
	}

	public static String buildUrl(String base, List<NameValuePair> path) {
		String variables = URLEncodedUtils.format(path, "UTF-8");
		if (base.contains("?"))
			base += "&" + variables;
		else
			base += "?" + variables;
		return base;
	}
	
	/** make NameValuePairs for all named input fields. leave null values blank */
	public static List<NameValuePair> toNameValuePairs(HtmlForm form) {
		// Fields with no name are skipped, and a null value is sent as "".
		final List<HtmlForm.FormField> fields = form.getFields();
		final List<NameValuePair> pairs = new ArrayList<NameValuePair>(fields.size());
		for (HtmlForm.FormField field : fields) {
			final String name = field.getName();
			String value = field.getValue();
			if (name == null || name.length() <= 0) continue;
			if (value == null) value = ""; 
			pairs.add(new BasicNameValuePair(name, value));
		}
		return pairs;
	}
	
	public void validateParameter(String name, String value) throws RedirectException {
		// Every validator must accept the pair; the first one to reject it throws, and no
		// validators means everything passes.
		for (StringPairMatcher validator : validators)
			if (!validator.matches(name, value))
				throw new RedirectException(name, value);
	}
	
	public ConnectionSpeed getWaiter() {
		// Never returns null, so callers need no null check.
		return waiter == null ? ConnectionSpeed.DEFAULT : waiter;
	}


	public void submit(String url, List<NameValuePair> path)
			throws MalformedURLException, ClientProtocolException,
			HttpStatusException, RedirectException, CertPathValidatorException {
			navigate(buildUrl(url, path));
	}


	@Override
	public void setCaptiveCheck(CertificateVerifier errorHandler) {
		this.errorHandler = errorHandler;
	}


	@Override
	public String getCurrentUrl() {
		return url;
	}


	@Override
	public void submitForm(HtmlForm form) throws MalformedURLException,
			ClientProtocolException, HttpStatusException, RedirectException, CertPathValidatorException {
		// Fields are encoded into the query string of the form action, whatever the form's method.
		List<NameValuePair> path = toNameValuePairs(form);
		submit(form.getAction(), path);
	}
	
	@Override
	public boolean isLoaded() {
		return done;
	}


	@Override
	public String getContent() {
		return content;
	}


	@Override
	public void setFollowRedirects(boolean redirect) {
		this.followRedirects = redirect;
	}


	@Override
	public void setUserAgent(String useragent) {
		this.charset = useragent;
	}


	@Override
	public void setSecure(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	@Override
	public void setNetworkState(JobManager.ConnectionType networkState) {
		this.networkType = networkState;
	}

	@Override
	public void addCookies(List<Cookie2> cookies, Set<String> cookieName) {
		this.cookies = cookies;
		this.cookieNames = cookieName;
	}


	@Override
	public TrafficStats getBrowserInfo() {
		return jobList;
	}


	@Override
	public byte[] getBytes() {
		return body;
	}

	@Override
	public void setForm(SessionListener loader) {
		this.listeners.add(loader);
	}


	@Override
	public void setSpeed(ConnectionSpeed fast) {
		this.waiter = fast;
	}


	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


	@Override
	public void setCredentials2(StringPairMatcher validator) {
		validators.add(validator);
	}


	@Override
	public void setSelector(CredentialLookup selector) {
		this.resultHandler = selector;
	}

	@Override
	public void setTitle(String title) {
		this.userAgent = title;
	}
}
