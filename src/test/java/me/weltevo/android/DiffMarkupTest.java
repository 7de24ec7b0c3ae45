package me.weltevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.net.HtmlEditor;
import me.weltevo.R;
import me.weltevo.diff.DiffContextTrimmer;
import me.weltevo.diff.Difference;

@RunWith(RobolectricTestRunner.class)
public class DiffMarkupTest {
    static final String CONTEXT = "Our shop in the old town sells bread, cakes and coffee every day of the week. ";
    static final String BEFORE = "Opening hours: from nine. " + CONTEXT + "Call us.";
    static final String AFTER = "Opening hours: from ten. " + CONTEXT + "Call us.";

    private static String textOf(Spanned s, Object span) {
        return s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString();
    }

    @Test
    public void markupStylesChangesLinksAndTrims() {
        assertEquals("WelteVo", RuntimeEnvironment.getApplication().getString(R.string.app_name));

        Difference diff = new Difference(BEFORE, AFTER);
        diff.computeDiffs();
        diff.setToUrl("https://shop.invalid/");
        diff.setFromUrl("https://shop.invalid/");
        HtmlEditor links = new HtmlEditor();
        links.addLink(AFTER.indexOf("ten"), AFTER.indexOf("ten") + 3, "/hours");
        links.addLink(AFTER.indexOf("shop"), AFTER.indexOf("shop") + 4, "/shop");
        links.addLink(AFTER.indexOf("Call"), AFTER.indexOf("Call") + 4, "/call");
        diff.markDiffs(null, links);

        DiffMarkup markup = new DiffMarkup(diff);
        markup.setExpandable(true);
        markup.computeTrim(DiffContextTrimmer.smallSettings);
        markup.updatePlainText();
        List<DiffContextTrimmer.TrimInfo> clicked = new ArrayList<>();
        markup.addTrimListener(clicked::add);
        Spanned s = (Spanned) markup.buildMarkup(true);

        assertEquals("Opening hours: from nine. ten. Our shop in [\u2026]", s.toString());
        StrikethroughSpan[] struck = s.getSpans(0, s.length(), StrikethroughSpan.class);
        assertEquals(1, struck.length);
        assertEquals("nine. ", textOf(s, struck[0]));
        StyleSpan[] bold = s.getSpans(0, s.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("ten. ", textOf(s, bold[0]));

        List<String> linked = new ArrayList<>();
        ClickableSpan ellipsis = null;
        for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
            if (span instanceof LinkClickableSpan)
                linked.add(textOf(s, span) + "=" + ((LinkClickableSpan) span).url);
            else
                ellipsis = span;
        }
        // a link in the kept context stays on its text, one in the cut-out text goes
        assertEquals("[ten=/hours, shop=/shop]", linked.toString());
        assertEquals(" [\u2026]", textOf(s, ellipsis));
        ellipsis.onClick(null);
        assertSame(diff.getDiffs().getLast().trimming, clicked.get(0));
    }
}
