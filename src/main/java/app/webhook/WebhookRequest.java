/*
 * Carries one outgoing webhook call from PayloadBuilder to HttpSender: target url, method and
 * format in an embedded WebhookConfig, the prepared body, and two times. Only those three config
 * fields are reachable through the delegating accessors; the config's type, content and alerts are
 * unused here.
 */
package app.webhook;

public class WebhookRequest {
    /** The request body. */
    public String finalUrl;
    /** Holds the url, method and format. */
    public final WebhookConfig config = new WebhookConfig();
    /**
     * PayloadBuilder sets both from the result's timestamp.
     */
    public long timestamp, changeTime;

    public WebhookRequest() {
    }

    public WebhookConfig.BodyFormat getFormat() {
        return this.config.getFormat();
    }

    public WebhookConfig.HttpMethod getMethod() {
        return this.config.getMethod();
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public String getUrl() {
        return this.config.getUrl();
    }

    public void setChangeTime(long v) {
        changeTime = v;
    }

    public void setFormat(WebhookConfig.BodyFormat v) {
        this.config.setFormat(v);
    }

    public void setMethod(WebhookConfig.HttpMethod v) {
        this.config.setMethod(v);
    }

    public void setFinalUrl(String v) {
        finalUrl = v;
    }

    public void setTimestamp(long v) {
        this.timestamp = v;
    }

    public void setUrl(String v) {
        this.config.setUrl(v);
    }

}
