/*
 * Builds a Microsoft Teams message carrying one Adaptive Card that shows the change. buildCard
 * wraps the card in a message attachment and calls addDiffBlock. addDiffBlock adds a title block,
 * a link block and a block of text runs, one run per trimmed diff segment, styled by operation.
 * Each block is a RichTextBlock of TextRun inlines appended to the shared body array, so their
 * order in the card follows the order of the calls.
 */
package app.webhook;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONException;
import app.jobs.DiffJobResult;
import me.weltevo.diff.DiffContextTrimmer;
import me.weltevo.diff.Difference;
import me.weltevo.diff.diff_match_patch.Diff;

public class TeamsPayload {

    /**
     * Adds the final URL as text whose select action opens that same URL.
     */
    public static void	addLinkBlock(JSONArray	blocks, DiffJobResult	res) throws JSONException {
        JSONObject	block = new JSONObject();
        block.put("type", "RichTextBlock");

        JSONArray	runs = new JSONArray();

        JSONObject	item = new JSONObject();
        item.put("type", "TextRun");
        item.put("text", res.getFinalUrl());  //	The link.

        JSONObject	action = new JSONObject();
        action.put("type", "Action.OpenUrl");
        action.put("url", res.getFinalUrl());

        item.put("selectAction", action);

        runs.put(item);

        block.put("inlines", runs);

        blocks.put(block);
    }

    /**
     * Adds the job name in bold, then a plain run with the rounded percentage; 12 renders as (12%)
     * followed by a fixed suffix.
     */
    public static void	addTitleBlock(JSONArray	blocks, DiffJobResult	res) throws JSONException {
        JSONObject	block = new JSONObject();
        block.put("type", "RichTextBlock");

        JSONArray	runs = new JSONArray();
        String	title = res.getJob().getName();

        JSONObject	item = new JSONObject();
        item.put("type", "TextRun");
        item.put("text", title);
        item.put("weight", "bolder");

        runs.put(item);

        item = new JSONObject();
        item.put("type", "TextRun");
        item.put("text", " (" + res.getDiff().getPercentRounded() + "%) - pagewatch.example");

        runs.put(item);

        block.put("inlines", runs);
        blocks.put(block);
    }

    /** Builds an MS Teams message holding an adaptive card. */
    public static JSONObject buildCard(DiffJobResult	res, WebhookConfig.ContentMode cm) throws JSONException {
        // The content mode is not used; the card always shows the diff.
        JSONObject root = new JSONObject();
        root.put("type", "message");

        JSONArray	attachments = new JSONArray();

        JSONObject	attach = new JSONObject();
        attach.put("contentType", "application/vnd.microsoft.card.adaptive");
        // Written as an explicit JSON null, so the key is present rather than left out.
        attach.put("contentUrl", JSONObject.NULL);
        {
            JSONObject	content = new JSONObject();
            content.put("$schema", "http://adaptivecards.io/schemas/adaptive-card.json");
            content.put("type", "AdaptiveCard");
            content.put("version", "1.3");

            JSONArray	body = new JSONArray();

            addDiffBlock(body, res);

            content.put("body", body);

            JSONObject	msteams = new JSONObject();
            msteams.put("width", "Full");
            content.put("msteams", msteams);

            attach.put("content", content);
        }

        attachments.put(attach);

        root.put("attachments", attachments);

        return root;
    }

    public static void addDiffBlock(JSONArray	blocks, DiffJobResult	res) throws JSONException {
        addTitleBlock(blocks, res);

        addLinkBlock(blocks, res);

        Difference	diff = res.getDiff();
        // Trimmed with the same medium settings as the Slack payload, so segments carry trimmed
        // text where trimming is set.
        new DiffContextTrimmer(diff, DiffContextTrimmer.mediumSettings).trimDiffs();

        LinkedList<Diff> diffs = diff.getDiffs();

        {
            JSONObject	block = new JSONObject();
            block.put("type", "RichTextBlock");

            JSONArray	runs = new JSONArray();

            // Jobs for which getSearchHTML is true get every run in a monospace font.
            boolean	monospace = res.getJob().getSearchHTML();

            for(Diff	d : diffs) {
                JSONObject	item = new JSONObject();
                item.put("type", "TextRun");

                item.put("text", d.trimming != null ? d.trimming.getTrimmed() : d.text);

                // Deleted runs are struck through in the warning colour and inserted runs
                // highlighted in the good colour, both bold; equal runs keep default styling.
                switch(d.operation) {
                case DELETE: {
                    item.put("color", "warning"); // Attention
                    item.put("strikethrough", true);
                    item.put("weight", "bolder");
                }
                break;
                case INSERT: {
                    item.put("color", "good");
                    item.put("highlight", true);
                    item.put("weight", "bolder");
                }
                break;
                }

                if(monospace) {
                    item.put("fontType", "monospace");
                }

                runs.put(item);
            }

            // Replace an overly long diff with a notice.
            if(runs.toString().length() > 19 * 1024) {
                // The 19 * 1024 = 19456 character limit applies to the serialized runs, escapes
                // included; past it every run is replaced, while the title and link blocks stay.
                runs = new JSONArray();
                JSONObject	item = new JSONObject();
                item.put("type", "TextRun");
                item.put("text", "Diff is too long to display.");
                item.put("color", "warning"); // Attention
                item.put("highlight", true);
                runs.put(item);
            }

            block.put("inlines", runs);

            blocks.put(block);
        }
    }

}
