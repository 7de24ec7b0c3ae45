/*
 * Fetches pages and submits forms over HTTP with Apache HttpClient 4.x, follows server,
 * Refresh-header and meta-refresh redirects, decodes each body into text and an HtmlDocument, and
 * hands cookies and progress to the surrounding session. navigate and fillForm both call
 * ensureClient, which builds one DefaultHttpClient on first use with a custom scheme registry,
 * redirect handler, credentials provider and byte-counting connection manager; they then send the
 * request and pass the response through checkStatus and followRedirects. The url, content and page
 * fields are shared state: url tracks the current location and is moved by the request methods,
 * the redirect handler and updateCurrentUrl, while content and page hold the last decoded body and
 * are cleared when a request fails. The inner classes read outer fields such as url, context,
 * errorHandler and resultHandler, so they act on the instance that created them.
 */
package app.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import me.weltevo.macros.MacroAction;

import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpConnectionMetrics;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import app.AppContext;
import app.cookie.Cookie2;
import app.html.WebSession.CredentialLookup;
import app.html.WebSession.HttpStatusException;
import app.html.WebSession.RedirectException;
import app.html.WebSession.SessionListener;
import app.keystore.CryptoUtils;
import app.net.UrlUtils;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.TextUtils2;

/**
 * HTTP client implementation based on Apache HTTPClient 4.x
 */
public class ReplayHttpClient extends BaseRequest {

    /**
     * Logger name used by logInfo and logError through java.util.logging.
     */
    private static final String LOG_NAME = "weltevo::replay::client";
    
    /**
     * Stays null until ensureClient first runs from navigate or fillForm, which is why the setters
     * check it before pushing parameters and otherwise leave the value for ensureClient.
     */
    public DefaultHttpClient client;
    /**
     * Parsed form of the last body read by readEntityText; set to null after a failed request or a
     * response without an entity, and returned as is by getResponse.
     */
    public HtmlDocument page;

    /**
     * Base constructor.
     * 
     * @param appContext
     *            - application context instance
     */
    public ReplayHttpClient(AppContext appContext) {
        super(appContext);
        // Switches commons-logging to SimpleLog before any client exists, so HttpClient's own
        // logging goes through that implementation.
        configureLogging();
    }

    @Override
    public void reload() {
        // not implemented
    }

    @Override
    public void close() {
        // Does nothing if no client was ever created; the connection manager is shut down before
        // the cookies are cleared, and the client reference itself is kept.
        if (client != null) {
            client.getConnectionManager().shutdown();
            client.getCookieStore().clear();
        }
    }

    public final void configureLogging() {
        LogFactory.getFactory().setAttribute("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
    }

    public void applyTimeouts() {
        // The same timeout value is used both as the connect timeout and as the socket read
        // timeout; client must already exist, as it does when called from setTimeout or
        // ensureClient.
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
    }

    @Override
    public void setTimeout(int timeout) {
        // Stored so ensureClient can apply it to a client created later; it is pushed to the
        // client immediately only if one exists.
        this.timeout = timeout;
        if (client != null) {
            applyTimeouts();
        }
    }

    public void applyUserAgent() {
        // The user agent parameter is taken from the charset field; a null value removes the
        // parameter instead of storing null.
        if (charset == null) {
            client.getParams().removeParameter(CoreProtocolPNames.USER_AGENT);
        } else {
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, charset);
        }
    }

    @Override
    public void setUserAgent(String value) {
        // Kept in the charset field, which applyUserAgent and ensureClient read.
        charset = value;
        if (client != null) {
            applyUserAgent();
        }
    }

    @Override
    @SneakyThrows
    public void navigate(String url) throws MalformedURLException, ClientProtocolException, HttpStatusException, RedirectException {
        try {
            ensureClient();

            // Computed before this.url is overwritten, so the referer is the previous page and is
            // only sent when getReferer finds the same main domain.
            String referer = getReferer(url);

            // navigate to specified URL
            url = TextUtils2.normalizeUrl(url);
            // Set before the request so checkStatus and the redirect handler see the requested URL
            // rather than the previous page.
            this.url = url;

            // The fragment is removed only from the request; this.url keeps it.
            HttpGet get = new HttpGet(UrlUtils.stripFragment(url));
            // The userAgent field is sent as the Accept-Language header.
            if (userAgent != null) {
                get.setHeader("Accept-Language", userAgent);
            }
            // readEntityText unwraps the body with GZIPInputStream only when the response's
            // Content-Encoding is gzip, so plain responses still work.
            get.addHeader("Accept-Encoding", "gzip");

            if (referer != null) {
                get.addHeader("Referer", referer);
            }

            // A fresh context per navigation; updateCurrentUrl reads the last request and target
            // host from it after HttpClient has followed any 3xx redirects.
            HttpContext ctx = new BasicHttpContext();
            HttpResponse response = client.execute(get, ctx);
            // A 401 passes checkStatus, so its body is still read and becomes the page.
            checkStatus(response);
            followRedirects(ctx, response);

        } catch (ClientProtocolException e) {
            content = null;
            page = null;
            // RedirectHandlerImpl cannot throw RedirectException through HttpClient, so it wraps
            // it in RedirectFailure, which HttpClient wraps again in ClientProtocolException; here
            // the original RedirectException is unwrapped and rethrown, which @SneakyThrows
            // permits.
            if (e.getCause() instanceof RedirectFailure) {
            	RedirectFailure rf = (RedirectFailure)e.getCause();
                throw rf.getCause();    // rethrow the RedirectException instance
            }
            throw e;           
        } catch (Exception e) {
            // Any other failure also clears content and page, so getResponse does not return the
            // previous page after an error.
            content = null;
            page = null;
            throw e;
        }
    }

    /**
     * Checks response status code and throws an exception, if not supported.
     */
    public final void checkStatus(HttpResponse response) throws HttpStatusException {
        int statusCode = response.getStatusLine().getStatusCode();
        // For example 200 and 204 pass, 401 passes as a special case, and 404, 500 or a 3xx
        // response that was not followed throw HttpStatusException with the status, reason phrase
        // and current url.
        boolean successCode = statusCode >= 200 && statusCode < 300;
        if (!successCode && statusCode != 401) {
            throw new HttpStatusException(statusCode, response.getStatusLine().getReasonPhrase(), url);
        }
    }

    @Override
    public void setSpeed(ConnectionSpeed speed) {
        // not implemented
    }

    @Override
    public boolean isRedirected() {
        // no page is shown
        return false;
    }

    @Override
    public HtmlDocument getResponse() {
        return page;
    }

    @Override
    public boolean supportsJavaScript() {
        return false;
    }

    /**
     * Adds the given cookies to the cookie store.
     */
    public final void loadCookies(List<Cookie2> cookies) {
        // A null list is ignored; otherwise client must already exist, as it does when called from
        // createClient.
        if (cookies == null) {
            return;
        }
        CookieStore store = client.getCookieStore();

        for (Cookie2 dc : cookies) {
            String domain = dc.getDomain();
            // A cookie with a non-empty domain is stored once under that domain.
            if (domain != null && domain.length() > 0) {
                storeCookie(store, dc, domain);
                continue;
            }
            // create sub-domain cookies
            if (cookieNames != null) {
                // A cookie without a domain is stored once for each entry in cookieNames, with a
                // leading dot added if missing, so "example.org" becomes ".example.org"; when
                // cookieNames is null such cookies are not stored.
                for (String cookieName : cookieNames) {
                    String suffix2 = cookieName.startsWith(".") ? cookieName : "." + cookieName;
                    storeCookie(store, dc, suffix2);
                }
            }
        }
    }

    public final void storeCookie(CookieStore store, Cookie2 dc, String domain) {
        // Only name, value, domain and path are copied from the Cookie2; expiry and the secure
        // flag are left at BasicClientCookie's defaults.
        BasicClientCookie cookie = new BasicClientCookie(dc.getName(), dc.getValue());
        cookie.setDomain(domain);
        // A null or empty path becomes "/".
        String path = dc.getPath() == null || dc.getPath().length() <= 0 ? "/" : dc.getPath();
        cookie.setPath(path);
        store.addCookie(cookie);
    }

    /**
     * Follows redirects given by the HTTP Refresh header or an http-equiv refresh element (at most 10) and keeps
     * track of the current location.
     */
    @SneakyThrows
    public final void followRedirects(HttpContext ctx, HttpResponse response) {
        // Holds the Refresh target for the current pass; null ends the loop.
        String targetUrl;
        boolean redirect = true;

        // Counts only Refresh-header and meta-refresh hops, at most 10; 3xx redirects are followed
        // inside client.execute by RedirectHandlerImpl and do not count. Each pass updates url
        // from ctx, notifies listeners, reads or discards the body, picks a target and fetches it
        // with the same ctx.
        for (int i = 0; redirect && i < 10; i++) {
            // update current location
            updateCurrentUrl(ctx);

            // trigger start event
            for (SessionListener sl : listeners) {
                sl.onStatus(this.url);
            }

            // load response data
            HttpEntity entity = response.getEntity();
            // Without an entity, content and page are cleared and the method returns without the
            // final updateCurrentUrl.
            if (entity == null) {
                logInfo("server did not return content");
                content = null;
                page = null;
                return;
            }

            // detect HTTP Refresh header
            String refresh = extractRefreshHeader(response);
            // A Refresh response header takes precedence over the page; its body is consumed
            // unread so the single managed connection is released before the next request.
            if (refresh != null) {
                context.recordEvent("redirect", "HTTP Refresh-Header", this.url, refresh);
                logInfo("page redirects via HTTP Refresh header to " + refresh);
                entity.consumeContent();

                // trigger complete event
                for (SessionListener sl : listeners) {
                    sl.onMessage(this.url);
                }

                targetUrl = refresh;
            } else {
                // readEntityText also sets page, which the meta-refresh lookup below relies on.
                content = readEntityText(entity);

                // trigger complete event
                for (SessionListener sl : listeners) {
                    sl.onMessage(this.url);
                }

                // detect HTML REFRESH header
                refresh = parseRefreshUrl(page.refreshHeader());
                if (refresh != null) {
                    context.recordEvent("redirect", "HTTP-Equiv Refresh-Header", this.url, refresh);
                    logInfo("page redirects via http-equiv Refresh header to " + refresh);
                }
                targetUrl = refresh;
            }

            // Stays false unless the next GET below is sent without an exception, which ends the
            // loop when there is no target.
            redirect = false;
            if (targetUrl != null) {
                try {
                    // resolve relative URL
                    targetUrl = TextUtils2.resolveAndNormalize(this.url, targetUrl);
                    // validateParameter may throw RedirectException, which the catch below
                    // rethrows unchanged.
                    validateParameter(this.url, targetUrl);

                    HttpGet get = new HttpGet(UrlUtils.stripFragment(targetUrl));
                    // The same ctx is reused so updateCurrentUrl at the start of the next pass
                    // sees any 3xx hops of this request; this response is not passed through
                    // checkStatus.
                    response = client.execute(get, ctx);
                    redirect = true;
                    // Advanced only after execute returns; updateCurrentUrl on the next pass may
                    // replace it again if HttpClient followed further redirects.
                    this.url = targetUrl;
                } catch (ClientProtocolException e) {
                    // potential redirect failure with strict parameters check
                    if (e.getCause() instanceof RedirectFailure) {
                        RedirectFailure rf = (RedirectFailure) e.getCause();
                        throw rf.getCause(); // rethrow the RedirectException instance
                    }
                    throw e;
                } catch (RedirectException e) {
                    throw e;
                } catch (Throwable e) {
                    // Other failures are logged and recorded, content and page are cleared, and
                    // the exception is rethrown.
                    logError("failed redirecting to " + targetUrl, e);
                    context.recordError("redirect_error", e);
                    Logger2.logError(82782381L, "redirecting to: " + targetUrl, e);
                    content = null;
                    page = null;
                    throw e;
                }
            }
        }
        // final location should be stored in this.url
        updateCurrentUrl(ctx);

    }

    public final void updateCurrentUrl(HttpContext ctx) {
        // Both attributes are filled in by client.execute, so ctx must have been used for a
        // request before this is called.
        HttpUriRequest currentReq = (HttpUriRequest) ctx.getAttribute(ExecutionContext.HTTP_REQUEST);
        HttpHost currentHost = (HttpHost) ctx.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

        String currentUrl = currentReq.getURI().isAbsolute() ? currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI() );
        // this.url must be non-null here; a change is recorded as a redirect with source "HTTP
        // headers".
        if (!this.url.equals(currentUrl)) {
            context.recordEvent("redirect", "HTTP headers", this.url, currentUrl);
            logInfo("redirected from " + this.url + " -> " + currentUrl);
            this.url = currentUrl;
        }
    }

    /**
     * Returns the target URL of the HTTP Refresh header or null.
     */
    public final String extractRefreshHeader(HttpResponse response) {
        // Only the first refresh header is used.
        Header refreshHeader = response.getFirstHeader("refresh");
        if (refreshHeader != null) {
            return parseRefreshUrl(refreshHeader.getValue());
        }
        return null;
    }

    /**
     * Parses the refresh value to extract the target URL.
     * 
     * @return the target URL or null
     */
    public final String parseRefreshUrl(String refreshValue) {
        if (refreshValue != null && refreshValue.length() > 0) {
            try {
                // Example: "5; URL='/next'" gives delay 5, then token " URL='/next'", whose text
                // after the first '=' is "'/next'", stripped to "/next" and resolved against
                // this.url. A non-numeric delay or a missing URL part throws inside the try and
                // yields null.
                Scanner s = new Scanner(refreshValue);
                s.useDelimiter(";");
                int delay = s.nextInt();
                // Delays of 20 seconds or more are treated as no redirect and return null.
                if (delay < 20) {
                    String url = s.next();
                    // Without an '=' indexOf gives -1, so the whole token is kept as the URL.
                    url = url.substring(url.indexOf('=') + 1);
                    // A leading quote of either kind is removed, then a trailing quote of either
                    // kind; the two need not match.
                    if (url.startsWith("\"") || url.startsWith("'")) {
                        url = url.substring(1);
                        if (url.endsWith("\"") || url.endsWith("'")) {
                            url = url.substring(0, url.length() - 1);
                        }
                    }
                    url = TextUtils2.resolveUrl(this.url, url);
                    s.close();
                    return url; // refresh to new target URL
                }
                s.close();
            } catch (Exception e) {
                // ignore invalid values
                logInfo("error parsing refresh content for input: " + refreshValue);
            }
        }
        return null;
    }

    public final void logInfo(String message) {
        Logger.getLogger(LOG_NAME).info(message);
    }

    public final void logError(String message, Throwable e) {
        Logger.getLogger(LOG_NAME).log(Level.WARNING, message, e);
    }

    /**
     * Reads the text content from the specified response entity and determines the encoding.
     */
    public final String readEntityText(HttpEntity entity) throws IOException {
        InputStream is = entity.getContent();

        // detect character encoding
        Header h = entity.getContentType();
        // The charset from the Content-Type header is used unless a byte order mark overrides it
        // below.
        String charset = h == null ? null : HtmlDocument.extractCharset(h.getValue());
        // expected size, used for the buffer and progress reporting
        long l = entity.getContentLength();
        // An unknown length (-1) falls back to 102400 bytes for the initial buffer and the
        // progress total; for gzip bodies the length is the compressed size, so reportProgress
        // clamps the ratio at 1.
        int len = l >= 0 ? (int) l : 102400;

        if (entity.getContentEncoding() != null && "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) {
            is = new GZIPInputStream(is);
        }

        byte[] data = readAll(is, len);

        // Checked on the decompressed bytes; a byte order mark wins over the header charset.
        String bomCharset = detectBomCharset(data);
        if (bomCharset != null) {
            charset = bomCharset;
        }

        // UTF-8 is used when no charset is known yet; a header charset the JVM does not support
        // makes the String constructor throw UnsupportedEncodingException.
        content = new String(data, charset == null ? "UTF-8" : charset);

        page = new HtmlDocument(content);

        // no character set set, try to extract charset from <meta> before giving up
        if (charset == null) {
            // Only when neither the header nor a byte order mark gave a charset, the first UTF-8
            // parse is searched for a declared charset and the bytes are decoded and parsed again
            // with it.
            charset = page.findCharset();
            // store decoded page content
            if (charset != null) {
                logInfo("using encoding: " + charset);
                content = null;
                content = new String(data, charset);
                page = new HtmlDocument(content);
            }
        }
        return content;
    }

    /**
     * Returns the first name the JVM supports, or null if none is.
     */
    public static String firstSupportedCharset(String... charsets) {
        for (String h : charsets) {
            if (Charset.isSupported(h)) {
                return h;
            }
        }
        return null;
    }

    public static String detectBomCharset(byte[] data) {
        if (data.length >= 2) {
            // FF FE followed by 00 00 is the UTF-32LE mark, so that case is excluded here and
            // caught below; arrays of two or three bytes cannot hold it and are taken as UTF-16LE.
            // The -BOM variant names are tried first, the plain names as fallbacks.
            if (data[0] == (byte) 0xFF && data[1] == (byte) 0xFE && (data.length < 4 || data[2] != (byte) 0x00 || data[3] != (byte) 0x00)) {
                return firstSupportedCharset("x-UTF-16LE-BOM", "UTF-16LE", "UTF-16");
            }
            if (data[0] == (byte) 0xFE && data[1] == (byte) 0xFF) {
                return firstSupportedCharset("x-UTF-16BE-BOM", "UTF-16BE", "UTF-16");
            }
        }
        if (data.length >= 3) {
            // EF BB BF marks UTF-8.
            if (data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF) {
                return "UTF-8";
            }
        }
        if (data.length >= 4) {
            // 00 00 FE FF marks UTF-32BE; the little-endian form is the next check.
            if (data[0] == (byte) 0x00 && data[1] == (byte) 0x00 && data[2] == (byte) 0xFE && data[3] == (byte) 0xFF) {
                return firstSupportedCharset("X-UTF-32BE-BOM", "UTF-32BE", "UTF-32");
            }
            if (data[0] == (byte) 0xFF && data[1] == (byte) 0xFE && data[2] == (byte) 0x00 && data[3] == (byte) 0x00) {
                return firstSupportedCharset("X-UTF-32LE-BOM", "UTF-32LE", "UTF-32");
            }
        }
        return null;
    }

    /**
     * Notifies the listeners about the download progress.
     */
    public final void reportProgress(int current, int total) {
        // Ratio clamped at 1, e.g. 51200 of 102400 gives 0.5; a total of 0 gives infinity, which
        // also clamps to 1.
        double progress = Math.min((double) current / total, 1);
        for (SessionListener l : listeners) {
            l.onProgress(progress);
        }
    }

    /**
     * Read all data from given input stream.
     */
    public byte[] readAll(InputStream is, int size) throws IOException {
        // If allocating a buffer of the expected size fails, the default growable buffer is used
        // instead and the read continues.
        ByteArrayOutputStream buffer;
        try {
            buffer = new ByteArrayOutputStream(size);
        } catch (OutOfMemoryError e) {
            Logger2.logError(29875298626986L, "no memory for " + size, e);
            buffer = new ByteArrayOutputStream();
        }

        byte[] buf = new byte[1024];
        int len;

        // Progress is reported after each chunk of at most 1024 bytes.
        while ((len = is.read(buf)) != -1) {
            buffer.write(buf, 0, len);
            reportProgress(buffer.size(), size);
        }
        try {
            // A failure while closing is ignored because all data has already been read.
            is.close();
        } catch (IOException e) {
        }
        return buffer.toByteArray();
    }

    /**
     * Submits the given form via HTTP POST and follows the redirects.
     */
    @Override
    @SneakyThrows
    public void fillForm(HtmlForm form) throws UnsupportedEncodingException, ClientProtocolException, HttpStatusException,
            RedirectException {

        // The form action is used as given, without the normalization navigate applies.
        String url = form.getAction();

        // Taken before this.url is overwritten, so the referer is the page that held the form.
        String referer = getReferer(url);

        // Set before ensureClient and the request so the redirect handler and checkStatus use the
        // action URL.
        this.url = url;
        ensureClient();

        // ensureClient runs outside the try below, so failures there propagate without clearing
        // content and page.
        HttpPost post = new HttpPost(UrlUtils.stripFragment(url));

        if (userAgent != null) {
            post.setHeader("Accept-Language", userAgent);
        }

        if (referer != null) {
            post.addHeader("Referer", referer);
        }
        post.addHeader("Accept-Encoding", "gzip");

        HttpContext ctx = new BasicHttpContext();
        List<NameValuePair> nvps = toNameValuePairs(form);

        // UrlEncodedFormEntity built without a charset uses HttpClient's default content charset,
        // ISO-8859-1; this constructor is what declares UnsupportedEncodingException.
        post.setEntity(new UrlEncodedFormEntity(nvps));
        try {
            HttpResponse response = client.execute(post, ctx);
            checkStatus(response);

            followRedirects(ctx, response);
            // page result is stored in this.page
        } catch (ClientProtocolException e) {
            content = null;
            page = null;
            if (e.getCause() instanceof RedirectFailure) {
            	RedirectFailure rf = (RedirectFailure) e.getCause();
                throw rf.getCause(); // rethrow the RedirectException instance
            }
            throw e;
        } catch (Exception e) {
            content = null;
            page = null;
            throw e;
        }
    }

    @Override
    public void setReferer(String referer) {
        // Not supported by this client; the cookie and header setters below throw the same way.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<MacroAction> getMacros() {
        return Collections.emptyList();
    }

    /**
     * Extract referer URL for request.
     */
    public final String getReferer(String url) {
        String referer = null;
        // A referer is returned only when a previous url exists and both URLs share the same main
        // domain, compared ignoring case; otherwise null.
        if (this.url != null && StringUtils.equalsIgnoreCaseSafe(TextUtils2.getMainDomain(url), TextUtils2.getMainDomain(this.url))) {
            referer = this.url;
        }
        return referer;
    }

    @Override
    public List<Cookie2> getCookies() {
        // Each stored cookie becomes a new Cookie2 with name, value, domain, path, secure flag
        // and, when present, expiry in milliseconds; without a client an empty list is returned.
        if (client != null && client.getCookieStore() != null) {
            List<Cookie> cookies = client.getCookieStore().getCookies();
            List<Cookie2> dc = new ArrayList<Cookie2>(cookies.size());
            for (Cookie c : cookies) {
                Cookie2 n = new Cookie2(c.getName(), c.getValue());
                n.setDomain(c.getDomain());
                if (c.getExpiryDate() != null) {
                    n.setExpiry(c.getExpiryDate().getTime());
                }
                n.setPath(c.getPath());
                n.setSecure(c.isSecure());
                dc.add(n);
            }
            return dc;
        }
        return Collections.emptyList();
    }

    @Override
    public void setCookie(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setHeaders(String userAgent, String referer, Map<String, String> headers) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addHeader(String userAgent, String value) {
        throw new UnsupportedOperationException();
    }

    /**
     * If the client does not exist yet, creates it and sets up timeouts and user agent.
     */
    public final void ensureClient() {
        // The client is created once; the timeout is applied only if positive and the user agent
        // only when the charset field is set.
        if (client == null) {
            createClient();
            if (timeout > 0) {
                applyTimeouts();
            }
            if (charset != null) {
                applyUserAgent();
            }
        }
    }

    /**
     * Creates http client and cookie store instances.
     */
    public void createClient() {
        // The same params object goes to the connection manager and to the client, so later
        // changes through client.getParams reach both.
        HttpParams params = new BasicHttpParams();

        SSLSocketFactory importedTrust = null;
        try {
            // An empty keystore loaded from a null stream satisfies the superclass constructor;
            // certificate checks happen in TrustingSocketFactory's own trust manager.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            importedTrust = new TrustingSocketFactory(keyStore);
            importedTrust.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        } catch (Throwable e) {
            // Any failure building the custom factory falls back to HttpClient's default SSL
            // socket factory.
            Logger2.logError(982029091266901L, "myssl", e);
            importedTrust = SSLSocketFactory.getSocketFactory();
        }
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", importedTrust, 443));

        // Counts bytes per connection release into jobList.
        ClientConnectionManager cm = new MetricsConnManager(params, schemeRegistry);
        client = new DefaultHttpClient(cm, params);

        client.setCredentialsProvider(new CredentialsProviderImpl());
        client.setRedirectHandler(new RedirectHandlerImpl());

        // Cleared before loading so the store holds only the cookies from the session's cookies
        // list.
        client.getCookieStore().clear();
        loadCookies(cookies);
    }

    /**
     * Strict check for redirect parameters. Thrown by the redirect handler.
     * 
     * @see RedirectHandlerImpl
     */
    public static class RedirectFailure extends ProtocolException {

        /**
         * Wraps application redirect exception for later processing.
         * 
         * @param cause
         *            - application redirect exception
         */
        public RedirectFailure(RedirectException cause) {
            // The message is copied from the wrapped RedirectException.
            super(cause.getMessage(), cause);
        }

        @Override
        public synchronized RedirectException getCause() {
            // The narrowed return type lets callers throw the RedirectException directly after
            // unwrapping.
            return (RedirectException) super.getCause();
        }
    }

    /**
     * This special redirect handler checks for valid parameters in the requested
     * {@link RedirectHandlerImpl#getLocationURI(HttpResponse, HttpContext)}.
     */
    public class RedirectHandlerImpl implements RedirectHandler {
        /**
         * Decides whether a response is a redirect and parses the Location header.
         */
        public DefaultRedirectHandler delegate;

        public RedirectHandlerImpl() {
            delegate = new DefaultRedirectHandler();
        }

        /**
         * Handle redirect requirement. Insert http://<server-root> if necessary.
         */
        public final void rewriteLocation(HttpResponse response, HttpContext ctx) {
            // location header
            Header locationHeader = response.getFirstHeader("location");
            // Without a Location header nothing is rewritten, and the delegate handles the missing
            // header.
            if (locationHeader == null) {
                return;
            }
            String location = locationHeader.getValue();

            HttpRequest request = (HttpRequest)ctx.getAttribute(ExecutionContext.HTTP_REQUEST);
            String url2;

            try {
                // The absolute request URL is rebuilt from the request line and the target host;
                // if that fails, the outer url is used as the base instead.
                url2 = URIUtils.rewriteURI(new URI(request.getRequestLine().getUri()), (HttpHost) ctx.getAttribute(ExecutionContext.HTTP_TARGET_HOST), true) //
                        .toString();
            } catch (Exception e) {
                Logger2.logError(2020082420_00L, "requrl", e);
                url2 = url;
            }

            try {
                String newLocation = TextUtils2.resolveAndNormalize(url2, location);
                if (!location.equals(newLocation)) {
                    response.setHeader("location", newLocation);
                }
            } catch (MalformedURLException e) {
                Logger2.logError(2020082420_20L, "malurl", e);
            }
        }

        /**
         * This method handles the redirect of the http client. Additionally, it checks parameters for
         * {@link BaseRequest#validateParameter(String, String)}.
         * 
         * @throws ProtocolException
         *             java http client exception, wraps {@link RedirectException}
         * 
         * @see DefaultRedirectHandler
         */
        @Override
        public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
            // Runs before the delegate so it parses an absolute location.
            rewriteLocation(response, context);
            // extract redirect location with default handler
            URI location = delegate.getLocationURI(response, context);

            int code = response.getStatusLine().getStatusCode();
            String source = "HTTP header";
            // For a redirect status the source reads like "HTTP header 302 (Found)".
            if (code >= 300 && code < 400) {
                source = "HTTP header " + code + " (" + response.getStatusLine().getReasonPhrase() + ")";
            }

            String sLocation = location.toString();
            try {
                // Checks the new location against the URL before this hop; a RedirectException is
                // wrapped so it can pass through HttpClient as a ProtocolException.
                validateParameter(url, sLocation);
            } catch (RedirectException e) {
                // abort on illegal redirect parameter change
                throw new RedirectFailure(e);
            }
            ReplayHttpClient.this.context.recordEvent("redirect", source, url, sLocation);
            // The outer url follows every accepted hop, so the next hop's check and the referer
            // use it.
            url = sLocation;
            return location;
        }

        /**
         * Delegates redirect check to DefaultRedirectHandler
         */
        @Override
        public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
            return delegate.isRedirectRequested(response, context);
        }
    }

    /**
     * This credentials provider looks up credentials through the result handler and records the authentication
     * attempts.
     */
    public class CredentialsProviderImpl implements CredentialsProvider {

        /**
         * Credentials set on this provider are ignored; every lookup goes through getCredentials.
         */
        @Override
        public void setCredentials(AuthScope authscope, Credentials credentials) {
        }

        @Override
        public Credentials getCredentials(AuthScope authscope) {
            // The host is written as "host:port", and every lookup is recorded, whether it
            // succeeds or not.
            String realm = authscope.getRealm();
            String host = authscope.getHost() + ":" + authscope.getPort();
            context.recordAuth("httpauth", host, realm);

            CredentialLookup h = resultHandler;
            if (h != null) {
                // A non-null result holds the username at index 0 and the password at index 1;
                // null, or no handler, records a failure and returns null, so HttpClient does not
                // authenticate and the 401 response reaches checkStatus.
                String[] loginDetails = h.lookup(host, realm);
                if (loginDetails != null) {
                    context.recordAuth("httpauth_grant", loginDetails[0]);
                    String username = loginDetails[0];
                    String password = loginDetails[1];
                    return new UsernamePasswordCredentials(username, password);
                }
            }
            context.logFailure(Level.SEVERE, "httpauth_fail", host, realm);
            return null;
        }

        @Override
        public void clear() {
        }
    }

    /**
     * Single-connection manager that adds each connection's sent and received byte counts to
     * jobList when it is released.
     */
    public class MetricsConnManager extends SingleClientConnManager {
        public MetricsConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }

        @Override
        public void releaseConnection(ManagedClientConnection conn, long validDuration, TimeUnit timeUnit) {
            HttpConnectionMetrics metrics = null;
            try {
                // If the connection was already marked released, no metrics are read and that
                // release adds no byte counts.
                metrics = conn.getMetrics();
            } catch (IllegalStateException e) {
                // httpclient 4.5 marks the connection released before handing it back here
            }
            if (metrics != null) {
                jobList.addDownloaded(metrics.getReceivedBytesCount(), networkType, false);
                jobList.addUploaded(metrics.getSentBytesCount(), networkType, false);
                // Reset so the next release of the same connection counts only new bytes.
                metrics.reset();
            }
            super.releaseConnection(conn, validDuration, timeUnit);
        }
    }
    
    /**
     * SSL socket factory whose sockets come from its own SSLContext, which uses a trust manager
     * wrapping the platform default.
     */
    public class TrustingSocketFactory extends SSLSocketFactory {

        public SSLContext context;
        public X509TrustManager delegate;

        public TrustingSocketFactory(final KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
                UnrecoverableKeyException {
            super(truststore);

            // Initialized with a null keystore, so the factory uses the JVM's default trust store;
            // the first trust manager becomes the delegate.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();
            if (tms.length > 0) {
                delegate = (X509TrustManager) tms[0];
            }

            this.context = SSLContext.getInstance("TLS");
            TrustManager tm = new X509TrustManager() {
                @Override
                @SneakyThrows
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    // Without a delegate, client certificate chains are not checked.
                    if (delegate != null) {
                        delegate.checkClientTrusted(chain, authType);
                    }
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                	if (delegate != null) {
                        try {
                            // When the delegate rejects the chain, the leaf certificate's
                            // fingerprint is computed and errorHandler may accept it; otherwise
                            // the failure is logged with the host and fingerprint and the
                            // exception rethrown.
                            delegate.checkServerTrusted(chain, authType);
                        } catch (CertificateException e) {
                        	final String fingerprintPlaceholder = "<fingerprint not available>";
                            String fingerprint = fingerprintPlaceholder;
                        	if (chain != null && chain.length > 0) {
                        		X509Certificate cert = chain[0];
                        		fingerprint = CryptoUtils.fingerprintOr(cert, fingerprintPlaceholder);
                        		// if a certificate verifier was set...
                        		if (errorHandler != null && errorHandler.verify(cert, fingerprint)) {
                        			return;
                        		}
                        	}
                        	// The host comes from the outer url; if extraction fails, the full url
                        	// is logged instead.
                        	String host = url;
                            try {
                                host = TextUtils2.getHost2(host);
                            } catch (Throwable e2) {
                                Logger2.logError(2987198298752L, "extract-host", e2);
                            }
                            ReplayHttpClient.this.context.logFailure(Level.SEVERE, "ssl_fail", host, e.getLocalizedMessage(), fingerprint);
                            throw e;
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Returns null when there is no delegate.
                    return delegate != null ? delegate.getAcceptedIssuers() : null;
                }
            };
            // Only the wrapping trust manager is installed in this context.
            this.context.init(null, new TrustManager[] { tm }, CryptoUtils.newSecureRandom());
        }

        @Override
        public Socket createSocket() throws IOException {
            // Both socket creation paths use this.context rather than the superclass's context, so
            // the wrapping trust manager applies to plain and layered sockets alike.
            return this.context.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
            return this.context.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
    }
}
