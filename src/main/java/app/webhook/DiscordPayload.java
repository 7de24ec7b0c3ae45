package app.webhook;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

import app.jobs.DiffJobResult;
import app.util.StringUtils;
import me.weltevo.diff.DiffContextTrimmer;
import me.weltevo.diff.diff_match_patch;
import me.weltevo.diff.diff_match_patch.Diff;

/**
 * Discord message: the header, then the trimmed diff with deletions struck through and insertions
 * in bold, cut to Discord's 2000 characters. Mentions are never resolved.
 */
public class DiscordPayload {

    public static JSONObject buildDiscordPayload(DiffJobResult res, WebhookConfig.ContentMode cm) throws JSONException {
        new DiffContextTrimmer(res.getDiff(), DiffContextTrimmer.mediumSettings).trimDiffs();

        StringBuilder sb = new StringBuilder(2048);
        sb.append("**").append(escape(res.getJob().getName(), "`|*_#~:", '\u00ad')).append("** (")
                .append(res.getDiff().getPercentRounded()).append("%) - pagewatch.example\n")
                .append("<").append(res.getFinalUrl()).append(">\n");

        for (Diff d : res.getDiff().getDiffs()) {
            String text = StringUtils.normalize(d.trimming != null ? d.trimming.getTrimmed() : d.text);
            if (text.isEmpty()) {
                continue;
            }
            String marker = d.operation == diff_match_patch.Operation.DELETE ? "~~"
                    : d.operation == diff_match_patch.Operation.INSERT ? "**" : "";
            sb.append(marker).append(escape(text, "`|*_#~:", '\u00ad')).append(marker).append(' ');
        }

        JSONObject result = new JSONObject();
        result.put("content", StringUtils.ellipsize(sb, 2000).toString());
        result.put("allowed_mentions", new JSONObject().put("parse", new org.json.JSONArray()));
        return result;
    }

    /** Puts the marker before each special character, so none of them starts markdown. */
    public static CharSequence escape(CharSequence text, String specials, char marker) {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (specials.indexOf(c) >= 0) {
                sb.append(marker);
            }
            sb.append(c);
        }
        return sb;
    }

    /** Writes the text as it stands inside a JSON string, without the quotes. */
    public static void writeEscaped(CharSequence text, Writer out) throws IOException {
        String quoted = JSONObject.quote(text.toString());
        out.write(quoted, 1, quoted.length() - 2);
    }
}
