/*
 * Describes one webhook: target url, HTTP method, body format, content mode, service type and a
 * JobSelector deciding which jobs trigger it. fromJson reads the stored JSON form, filling
 * defaults for absent keys. toJson writes the same string codes back for type, method, format and
 * content, so those settings survive a round trip.
 */
package app.webhook;

import org.json.JSONObject;
import org.json.JSONException;
import app.util.StringUtils;
import me.weltevo.jobs.JobSelector;

public class WebhookConfig {
    public String url;
    public HttpMethod method;
    public BodyFormat format;

    public enum ContentMode {
        /**
         * Chooses which diff content, if any, PayloadBuilder adds to custom JSON and form bodies.
         */
        None, DIFF_AS_HTML, DIFF_AS_XML, ADDED_TEXT, FULL_TEXT
    }

    /**
     * Defaults to None, which fromJson keeps when the content string is unknown.
     */
    public ContentMode content = ContentMode.None;

    public enum WebhookType {
        /**
         * Selects the JSON body builder in PayloadBuilder.
         */
        Custom, MsTeams, Slack, Discord
    }

    public WebhookType type;

    public enum HttpMethod {
        Post, Get, Put
    }

    public enum BodyFormat {
        JSON, Form
    }

    /**
     * Jobs that trigger this webhook; fromJson uses JobSelector.matchAll(true) when alerts is
     * absent.
     */
    public JobSelector alerts;

    /** Parse a JSON object to a web hook config instance. */
    public static WebhookConfig fromJson(String json) {

        // Empty input, as StringUtils.isEmpty judges it, gives null instead of a config.
        if(StringUtils.isEmpty(json)) {
            return null;
        }

        // Any JSONException from parsing or key lookup is rethrown as an Error, so callers
        // never see a checked exception.
        try {
            JSONObject j = new JSONObject(json);

            WebhookConfig wh = new WebhookConfig();

            // url is the only required key; getString throws when it is missing, which surfaces as
            // an Error.
            wh.setUrl(j.getString("url"));

            // An absent type means custom, and any unrecognized string also maps to Custom.
            switch(j.optString("type", "custom")) {
                case "teams":
                    wh.setType(WebhookType.MsTeams);
                    break;
                case "slack":
                    wh.setType(WebhookType.Slack);
                    break;
                case "discord":
                    wh.setType(WebhookType.Discord);
                    break;
                default:
                    wh.setType(WebhookType.Custom);
                    break;
            }

            // Codes match exactly and case-sensitively: an absent key gives Post, but any string
            // other than GET, POST or PUT leaves method null.
            switch(j.optString("method","POST")) {
                case "GET":
                    wh.setMethod(HttpMethod.Get);
                    break;
                case "POST":
                    wh.setMethod(HttpMethod.Post);
                    break;
                case "PUT":
                    wh.setMethod(HttpMethod.Put);
                    break;
            }

            // As with method, an absent key gives JSON while an unknown string leaves format null.
            switch(j.optString("format", "JSON")) {
                case "JSON":
                    wh.setFormat(BodyFormat.JSON);
                    break;
                case "FORM":
                    wh.setFormat(BodyFormat.Form);
                    break;
            }

            switch(j.optString("content", "none")) {
                case "none":
                    wh.setContent(ContentMode.None);
                    break;
                case "htmlDiff":
                    wh.setContent(ContentMode.DIFF_AS_HTML);
                    break;
                case "xmlDiff":
                    wh.setContent(ContentMode.DIFF_AS_XML);
                    break;
                case "addedText":
                    wh.setContent(ContentMode.ADDED_TEXT);
                    break;
                case "fullText":
                    wh.setContent(ContentMode.FULL_TEXT);
                    break;
            }

            JSONObject alerts = j.optJSONObject("alerts");
            wh.setAlerts(alerts == null ? JobSelector.matchAll(true) : JobSelector.fromJsonObject(alerts));

            return wh;
        }
        catch(JSONException e) {
            throw new Error(e);
        }
    }

    public JobSelector getAlerts() {
        return alerts;
    }

    public ContentMode getContent() {
        return content;
    }

    public BodyFormat getFormat() {
        return format;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public WebhookType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setAlerts(JobSelector v) {
        alerts = v;
    }

    public void setContent(ContentMode v) {
        content = v;
    }

    public void setFormat(BodyFormat v) {
        format = v;
    }

    public void setMethod(HttpMethod v) {
        method = v;
    }

    public void setType(WebhookType v) {
        type = v;
    }

    public void setUrl(String v) {
        url = v;
    }

    /**
     * Requires type, method, format, content and alerts to be set; each enum is written with the
     * code fromJson reads, e.g. MsTeams as teams and Form as FORM.
     */
    public String toJson() {

        JSONObject j = new JSONObject();

        try {
            j.put("url", this.url);

            String type = null;
            switch(this.type) {
                case Custom:
                    type = "custom";
                    break;
                case MsTeams:
                    type = "teams";
                    break;
                case Slack:
                    type = "slack";
                    break;
                case Discord:
                    type = "discord";
                    break;
            }
            if(type == null) {
                // Reached only for an enum constant with no case above.
                throw new Error();
            }
            j.put("type", type);

            String method = null;
            switch(this.method) {
                case Get:
                    method = "GET";
                    break;
                case Post:
                    method = "POST";
                    break;
                case Put:
                    method = "PUT";
                    break;
            }
            if(method == null) {
                throw new Error();
            }
            j.put("method", method);

            String format = null;
            switch(this.format) {
                case JSON:
                    format = "JSON";
                    break;
                case Form:
                    format = "FORM";
                    break;
            }
            if(format == null) {
                throw new Error();
            }
            j.put("format", format);

            String content = null;
            switch (this.content) {
                case None:
                    content = "none";
                    break;
                case DIFF_AS_HTML:
                    content = "htmlDiff";
                    break;
                case DIFF_AS_XML:
                    content = "xmlDiff";
                    break;
                case ADDED_TEXT:
                    content = "addedText";
                    break;
                case FULL_TEXT:
                    content = "fullText";
                    break;
            }
            if(content == null) {
                throw new Error();
            }
            j.put("content", content);

            j.put("alerts", this.alerts.toJson());

            return j.toString();
        }
        catch(JSONException e) {
            throw new Error(e);
        }
    }

}
