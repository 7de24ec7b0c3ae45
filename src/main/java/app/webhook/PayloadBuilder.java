/*
 * Turns a diff job result and a webhook configuration into a WebhookRequest whose body is held in
 * finalUrl. buildPayload copies url, method and format into the request. For JSON it dispatches on
 * webhook type to buildCustomPayload or to the Slack, Teams or Discord builders. For Form it
 * builds a URL-encoded pair string with buildFormBody. The custom JSON body and the form body
 * carry the same six base fields plus an optional content field chosen by ContentMode.
 */
package app.webhook;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONException;
import app.jobs.DiffJobResult;
import app.util.Logger2;
import me.weltevo.jobs.Job;

/** Builds webhook request bodies. */
public class PayloadBuilder {

    /**
     * Puts the six base fields, then one content field whose key and value follow the content
     * mode.
     */
    public static JSONObject buildCustomPayload(DiffJobResult res, WebhookConfig.ContentMode cm) throws JSONException {
        Job job = res.getJob();
        JSONObject result = new JSONObject();

        result.put("alertName", job.getName());
        result.put("alertUUID", job.getGuid().toString());
        result.put("finalURL", res.getFinalUrl());
        result.put("changeTime", res.getTimestamp());
        result.put("versionHash", res.getSnapshot().getHash());
        result.put("changePercentage", res.getDiff().getPercentRounded());

        String markup = null;
        String name = null;
        switch(cm) {
            case FULL_TEXT: {
                markup = res.getSnapshot().getText();
                name = "fullText";
            }
            break;
            case DIFF_AS_HTML: {
                markup = res.getDiff().toMarkup();
                name = "htmlDiff";
            }
            break;
            case DIFF_AS_XML: {
                markup = res.getDiff().toDeltaText();
                name = "xmlDiff";
            }
            break;
            case ADDED_TEXT: {
                markup = res.getDiff().getInsertedText(" … ", 2);
                name = "addedText";
            }
            break;
            // None has no break and falls into default, so it returns the base fields with no
            // content key.
            case None: {
                // Don't include any diff content.
            }
            default:
                return result;
        }

        result.put(name, markup);

        return result;
    }

    public static void appendLongParam(String name, long value, StringBuilder buf) {
        appendParam(name, Long.toString(value), buf);
    }

    /**
     * Joins pairs as a query string: & is added only when buf already holds text, and both sides
     * are URL-encoded as UTF-8. Example: on an empty buf, (a b, x&y) appends a+b=x%26y, and a
     * second pair then starts with &.
     */
    public static void appendParam(String name, String value, StringBuilder buf) {
        if(buf.length() > 0) {
            buf.append("&");
        }

        try {
            buf.append(URLEncoder.encode(name, "UTF-8"));
            buf.append("=");
            buf.append(URLEncoder.encode(value, "UTF-8"));
        }
        catch(UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new RuntimeException(e);
        }
    }

    /** Build the final body for use in a form posting. */
    public static StringBuilder buildFormBody(DiffJobResult res, WebhookConfig.ContentMode cm) {
        // Mirrors buildCustomPayload field for field, but as URL-encoded pairs with numbers
        // written in decimal.
        StringBuilder buf = new StringBuilder(1024);

        Job job = res.getJob();

        appendParam("alertName", job.getName(), buf);
        appendParam("alertUUID", job.getGuid().toString(), buf);
        appendParam("finalURL", res.getFinalUrl(), buf);
        appendLongParam("changeTime", res.getTimestamp(), buf);
        appendLongParam("versionHash", res.getSnapshot().getHash(), buf);
        appendParam("changePercentage", Integer.toString(res.getDiff().getPercentRounded()), buf);

        String markup = null;
        String name = null;
        switch(cm) {
            case FULL_TEXT: {
                markup = res.getSnapshot().getText();
                name = "fullText";
            }
            break;
            case DIFF_AS_HTML: {
                markup = res.getDiff().toMarkup();
                name = "htmlDiff";
            }
            break;
            case DIFF_AS_XML: {
                markup = res.getDiff().toDeltaText();
                name = "xmlDiff";
            }
            break;
            case ADDED_TEXT: {
                markup = res.getDiff().getInsertedText(" … ", 2);
                name = "addedText";
            }
            break;
            case None: {
                // Don't include any diff content.
            }
            default:
                // As in buildCustomPayload, None falls through here and no content pair is
                // appended.
                return buf;
        }

        appendParam(name, markup, buf);

        return buf;
    }

    public static WebhookRequest buildPayload(WebhookConfig config, DiffJobResult res) {
        // On any early return below, the request still has url, method and format but a null
        // finalUrl.
        WebhookRequest result = new WebhookRequest();
        result.setUrl(config.getUrl());
        result.setMethod(config.getMethod());
        result.setFormat(config.getFormat());
        result.setChangeTime(res.getTimestamp());
        result.setTimestamp(res.getTimestamp());

        String finalUrl = null;

        if(config.getFormat() == WebhookConfig.BodyFormat.JSON) {
            JSONObject payload = null;
            try {
                // JSON bodies come from the builder for the webhook type; Custom uses the shared
                // six-field layout.
                switch (config.getType()) {
                    case Custom:
                        payload = buildCustomPayload(res, config.getContent());
                        break;
                    case Slack:
                        payload = SlackPayload.buildSlackPayload(res, config.getContent());
                        break;
                    case MsTeams:
                        payload = TeamsPayload.buildCard(res, config.getContent());
                        break;
                    case Discord:
                        payload = DiscordPayload.buildDiscordPayload(res, config.getContent());
                        break;
                    default:
                        throw new RuntimeException("Not implemented: " + config.getType());
                }
            }
            catch(JSONException e) {
                // A JSONException is rethrown unchecked; any other builder exception is only
                // logged and leaves payload null.
                throw new Error(e);
            }
            catch (Exception e) {
                Logger2.logError(202303042130L, "json-data", e);
            }

            if(payload == null) {
                // With no payload the request is returned without a body.
                return result;
            }
            finalUrl = payload.toString();
        }
        else if(config.getFormat() == WebhookConfig.BodyFormat.Form) {
            WebhookConfig.ContentMode cm = config.getContent();
            // A GET form request carries only the base fields, whatever content mode is
            // configured.
            if(config.getMethod() == WebhookConfig.HttpMethod.Get) {
                // No diff content for GET requests.
                cm = WebhookConfig.ContentMode.None;
            }

            StringBuilder payload = buildFormBody(res, cm);
            finalUrl = payload.toString();
        }
        else {
            // A null or unknown format also leaves the body unset.
            return result;
        }

        result.setFinalUrl(finalUrl);
        return result;
    }

}
