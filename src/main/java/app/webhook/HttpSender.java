/*
 * Sends prepared webhook requests over HTTP on a shared thread pool and reports each outcome to a
 * callback. send creates the pool on first use and schedules a SendTask with no delay. The task
 * builds an HttpURLConnection from the request's url, method and format, writes the prepared body
 * for PUT and POST, drains the response and turns the status line into a Response. I/O failures
 * are caught in run and delivered as a failed Response, so callers learn of them through the
 * callback rather than through an exception.
 */
package app.webhook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.net.CompletionCallback;
import app.util.TextUtils2;

public class HttpSender {
    /**
     * Sent as the User-Agent header on every request.
     */
    public final String userAgent;
    /**
     * Core thread count for the executor; read only when ensureExecutor first creates it.
     */
    public final int poolSize;

    /**
     * Null until the first send; volatile so the unlocked null check in ensureExecutor sees a pool
     * created by another thread.
     */
    public volatile ScheduledThreadPoolExecutor executor;

    public HttpSender(int	poolSize, String userAgent) {
        this.userAgent = userAgent;
        this.poolSize = poolSize;
    }

    /** Shuts down the executor, if one was created. */
    public void shutdown() {
        if(this.executor != null) {
            this.executor.shutdown();
        }
    }

    public final void	ensureExecutor() {
        // Fast path without locking once the pool exists; the check is repeated under the lock so
        // two racing first calls create just one pool.
        if(this.executor != null) {
            return;
        }

        synchronized(this) {
            if (this.executor == null) {
                this.executor = new ScheduledThreadPoolExecutor(this.poolSize);
            }
        }
    }

    /** Queue up a request. */
    public void	send(WebhookRequest req, CompletionCallback<Response> cb) {
        // After shutdown the same shut-down pool is kept rather than replaced, so the executor
        // rejects any later task.
        ensureExecutor();
        this.executor.schedule(new SendTask(req, cb), 0L, TimeUnit.SECONDS);
    }

    public static class Response {
        public final boolean success;
        public final String message;

        public Response(boolean success, String message) {

            this.success = success;
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }
        public boolean isSuccess() {
            return this.success;
        }
    }

    public class SendTask implements Runnable {
        public final WebhookRequest request;
        public final CompletionCallback<Response> callback;


        public SendTask(WebhookRequest request, CompletionCallback<Response> cb) {
            this.request = request;
            this.callback = cb;
        }

        public final void	deliver(Response	resp) {
            if(this.callback != null)  {
                this.callback.onResult(resp);
            }
        }

        public final void execute() throws IOException {

            URL				url = new URL(this.request.getUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            boolean	hasBody;

            // GET needs no setRequestMethod call because HttpURLConnection defaults to GET; only
            // PUT and POST enable output.
            switch(this.request.getMethod()) {
                case Get: {
                    // No body.
                    hasBody = false;
                }
                break;
                case Put: {
                    hasBody = true;
                    conn.setRequestMethod("PUT");
                }
                break;
                case Post: {
                    hasBody = true;
                    conn.setRequestMethod("POST");
                }
                break;
                default:
                    throw new Error("Unexpected method: " + this.request.getMethod());
            }

            conn.setDoOutput(hasBody);

            String	contentType;
            switch(this.request.getFormat()) {
                case Form: {
                    contentType = "application/x-www-form-urlencoded; charset=UTF-8";
                }
                break;
                case JSON: {
                    contentType = "application/json; charset=UTF-8";
                }
                break;
                default:
                    throw new Error("Unexpected format: " + this.request.getFormat());
            }

            conn.addRequestProperty("Content-Type", contentType);
            conn.addRequestProperty("Cache-Control", "no-cache");
            conn.addRequestProperty("Pragma", "no-cache");
            conn.addRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");

            conn.addRequestProperty("User-Agent", userAgent);

            // A connect or read stalling past 30 seconds throws SocketTimeoutException, an
            // IOException that run turns into a failed Response.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);			// 30 second read timeout.

            conn.setUseCaches(false);

            Response resp;

            try {
                conn.connect();

                if(hasBody) {
                    // The body is the request's finalUrl string, written as UTF-8 after connect.
                    OutputStream os = conn.getOutputStream();
                    os.write(this.request.getFinalUrl().getBytes(StandardCharsets.UTF_8));
                    os.close();
                }

                String message = conn.getResponseCode() + " " + conn.getResponseMessage();

                // For 404 and 410 getInputStream throws FileNotFoundException, handled below;
                // other error statuses throw an IOException that escapes to run.
                InputStream is = conn.getInputStream();
                TextUtils2.readAllBytes(is, 1024); // drains and closes

                // Any 2xx counts as success: Discord answers 204, asynchronous endpoints 202.
                boolean	success = conn.getResponseCode() / 100 == 2;
                // The body is read and discarded, so success rests on the status alone: 204 / 100
                // = 2 succeeds, while 302 / 100 = 3 fails.
                resp = new Response(success, message);
            }
            catch (FileNotFoundException e) {
                // Gives a message such as 404 - Not Found, with a dash where the success path uses
                // a space.
                resp = new Response(false, conn.getResponseCode() + " - " + conn.getResponseMessage());
            }
            finally {
                conn.disconnect();
            }

            // Reached only when no exception escaped the try; otherwise run delivers the failure.
            this.deliver(resp);
        }

        @Override
        public void run() {
            try {
                // Only IOException is converted; a runtime exception or the Error for an unknown
                // method or format ends the task with no callback.
                this.execute();
            }
            catch (IOException e) {
                this.deliver(new Response(false, e.toString()));
            }
        }
    }

}
