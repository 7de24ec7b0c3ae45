/*
 * Renders a diff job result as Slack message text. The header holds the bold title, the change
 * percentage and a link. Each diff segment follows, with deletions wrapped in ~ and insertions in
 * *. Lines are split before each 3900-character boundary, and output stops once the escaped length
 * passes 35000. A StringBuilder collects the message, while a StringWriter of escaped text is kept
 * only to measure its size.
 */
package app.webhook;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;

import org.json.JSONObject;
import org.json.JSONException;
import app.jobs.DiffJobResult;
import app.util.Logger2;
import app.util.StringUtils;
import me.weltevo.diff.DiffContextTrimmer;
import me.weltevo.diff.Difference;
import me.weltevo.diff.diff_match_patch.Diff;
import me.weltevo.jobs.Job;

public class SlackPayload {
    /** Builds a Slack message with the change rendered inline; falls back to the header alone on failure. */
    public static JSONObject buildSlackPayload(DiffJobResult res, WebhookConfig.ContentMode cm) throws JSONException {
        // The content mode is not consulted; appendBody puts text only at its end, so a failure
        // leaves result empty for the header-only fallback.
        JSONObject result = new JSONObject();

        try {
            appendBody(result, res);
        }
        catch(Exception e) {
            Logger2.logError(202303042123L, "slack-body", e);
            result.put("text", buildHeader(res).toString());
        }

        return result;
    }

    public static void appendBody(JSONObject result, DiffJobResult res) throws IOException, JSONException {
        Difference diff = res.getDiff();
        // Context around changes is trimmed with the medium settings before rendering; segments
        // then read their trimmed text where trimming is set.
        new DiffContextTrimmer(diff, DiffContextTrimmer.mediumSettings).trimDiffs();

        LinkedList<Diff> diffs = diff.getDiffs();

        StringBuilder sb = new StringBuilder(2048);
        // Holds the escaped form of everything emitted, used only to measure size against the
        // 35000 limit.
        StringWriter w = new StringWriter(2048);

        CharSequence header = buildHeader(res);
        sb.append(header);
        DiscordPayload.writeEscaped(header, w);

        int lineStart = 0;
        int	p = 0;	// Previous escaped length.

        for(Diff d : diffs) {
            CharSequence str = d.trimming != null ? d.trimming.getTrimmed() : d.text;

            str = StringUtils.normalize(str.toString());
            // Escaping happens before this code adds its own ~ and * markers, which are therefore
            // never escaped.
            str = DiscordPayload.escape(str, "`|*_#~:", '\u00ad');

            switch(d.operation) {
                case DELETE:{
                    sb.append("~");
                    // Each run of line breaks inside a deletion closes and reopens the marker so
                    // every line is struck separately, e.g. a, newline, space, b becomes a~ \n ~b.
                    str = str.toString().replaceAll("\\s*(\r?\n)+\\s*", "~ \n ~");
                }
                break;
                case INSERT:{
                    sb.append("*");
                    str = str.toString().replaceAll("\\s*(\r?\n)+\\s*", "* \n *");
                }
                break;
            }

            // Characters since the last forced break, including the opening marker just appended.
            int	current = sb.length() - lineStart;

            // Break lines that would cross a 3900 character boundary.
            if((current / 3900) < ((str.length() + current) / 3900)) {
                // Breaks only when the segment crosses a multiple of 3900. Example: current 3000
                // and a 1200-character segment give 3000/3900 = 0 < 4200/3900 = 1, so pos =
                // min(1199, 900) = 900.
                int pos = Math.min(str.length() - 1, 3900 - (current % 3900));

                // With under 80 characters left to the boundary (current 3850 leaves 50), the
                // break goes before the whole segment instead.
                if(pos < 80) {
                    // Don't bother breaking it up.
                    sb.append(" \n ");
                    lineStart = sb.length();
                }
                else {
                    // Walks back to the first whitespace of a run that follows non-space text, so
                    // the break lands between words; it stops at 1 if none is found.
                    while (pos > 1 && (!Character.isWhitespace(str.charAt(pos) ) || Character.isWhitespace(str.charAt(pos - 1)))) {
                        pos = pos - 1;
                    }

                    // Marks where the split falls in sb, so the next length check counts from
                    // there.
                    lineStart = sb.length() + pos;

                    StringBuilder str2 = new StringBuilder(str.length() + 5);

                    str2.append(str.subSequence(0, pos));

                    // Split up the text, repeated markers.
                    switch(d.operation) {
                        case EQUAL:{
                            str2.append(" \n ");
                        }
                        break;
                        case DELETE:{
                            str2.append("~ \n ~");
                        }
                        break;
                        case INSERT:{
                            str2.append("* \n *");
                        }
                        break;
                    }

                    str2.append(str.subSequence(pos, str.length()));

                    str = str2;
                }
            }

            DiscordPayload.writeEscaped(str, w);

            boolean last = false;

            int	n = w.getBuffer().length();
            // Once the escaped total passes 35000, this segment is the last one emitted.
            if(n > 35000) {
                last = true;
            }

            // The last segment gets a limit of 36000 minus the escaped length before it, e.g. p =
            // 34000 gives 2000.
            if(last) {
                // Clear the overhang.
                str = StringUtils.ellipsize(str, Math.max(0, 36000 - p));
            }

            sb.append(str);

            // Closing marker plus a space separating this segment from the next.
            switch(d.operation) {
                case EQUAL:{
                    sb.append(" ");
                }
                break;
                case DELETE:{
                    sb.append("~ ");
                }
                break;
                case INSERT:{
                    sb.append("* ");
                }
                break;
            }

            if(last) {
                break;
            }

            p = n;
        }

        // Close it.
        sb.append("\n---");

        result.put("text", sb);
        result.put("parse", "none");
    }

    /**
     * Builds the first two lines: the bold escaped job name with the rounded change percentage,
     * then the final URL in Slack's <url|label> link form, with the URL as its own label.
     */
    public static CharSequence buildHeader(DiffJobResult res) {
        StringBuilder header = new StringBuilder(512);

        final Job job = res.getJob();

        CharSequence title = job.getName();
        title = DiscordPayload.escape(title, "`|*_#~:", '\u00ad');

        header.append("*")  // Start bold.
                .append(title)
                .append("* (")   // End bold.
                .append(res.getDiff().getPercentRounded()).append("%")
                .append(") - pagewatch.example\n")
                .append("<").append(res.getFinalUrl()).append("|").append(res.getFinalUrl()).append(">\n");

        return header;
    }

}
