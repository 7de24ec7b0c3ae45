/*
 * Turns a Difference's diff list into Android styled text: deleted runs get strikethrough and red
 * colours, inserted runs get bold and green, and equal runs get a neutral colour. Callers set the
 * theme flags, can call computeTrim to shorten long equal runs, then call updatePlainText so
 * plainText matches the trimmed or full text, and finally call buildMarkup. buildMarkup walks the
 * diffs in order and places spans at running offsets into that text. When context is trimmed, the
 * ellipsis inside an equal run gets its own colour and, if expandable, a click span that notifies
 * every registered TrimClickListener. shouldCollapse is a separate size heuristic on the same
 * Difference.
 */
package me.weltevo.android;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.net.HtmlEditor;
import app.net.Mark;
import app.util.Logger2;
import app.util.TextUtils2;
import me.weltevo.diff.DiffContextTrimmer;
import me.weltevo.diff.Difference;
import me.weltevo.diff.diff_match_patch;

public class DiffMarkup {

    /**
     * Light-theme palette. The two INVERTED values are derived by invertColor for the dark theme:
     * WHITE (255,255,255) becomes (0,0,0), and GREY_TEXT (77,77,77) becomes (178,178,178). The two
     * _ALT backgrounds have alpha 100, so they are partly transparent.
     */
    public static final int
            GREY_TEXT = Color.rgb(77, 77, 77),
            WHITE = Color.rgb(255, 255, 255),
            GREEN_TEXT = Color.rgb(0, 127, 0),
            GREEN_BG = Color.rgb(214, 255, 230),
            GREEN_BG_ALT = Color.argb(100, 150, 255, 191),
            RED_BG_ALT = Color.argb(100, 255, 150, 191),
            RED_TEXT = Color.rgb(181, 0, 0),
            RED_BG = Color.rgb(255, 214, 230),
            GREY_MUTED = Color.rgb(150, 150, 150),
            GREY_MID = Color.rgb(150, 150, 150),
            INVERTED_GREY_TEXT = invertColor(GREY_TEXT),
            INVERTED_WHITE = invertColor(WHITE);

    /**
     * Dark-theme colours, written as ARGB literals with a full 0xFF alpha byte.
     */
    public static final int
            GREEN_INSERT_TEXT = 0xFF30C830,   // (48,200,48)
            DARK_GREEN_BG    = 0xFF003214,    // (0,50,20)
            RED_TEXT_BRIGHT  = 0xFFFF4747,    // (255,71,71)
            DARK_RED_BG      = 0xFF470000,    // (71,0,0)
            SLATE_TEXT       = 0xFF64646E;    // (100,100,110)

    /**
     * Subtracts each RGB channel from 255 and drops the alpha channel, so the result is always
     * opaque.
     */
    public static int invertColor(int color) {
        return Color.rgb(255 - Color.red(color),
                255 - Color.green(color),
                255 - Color.blue(color));
    }

    public final Difference difference;
    /**
     * Listeners told when a clickable ellipsis is tapped; each one receives the TrimInfo of the
     * run whose ellipsis was hit.
     */
    public final Collection<TrimClickListener> trimListeners = new ArrayList<>();

    /**
     * Text the spans are laid over. The diff offsets only line up if this is the same variant,
     * trimmed or full, that the trimmed flag describes.
     */
    public CharSequence plainText;

    /**
     * trimmed is set by computeTrim. It picks the text in updatePlainText and is passed by
     * buildMarkup as expandCtx, which decides whether hidden equal runs are measured by their
     * trimmed length. expandable adds a click span to the ellipsis.
     */
    public boolean trimmed, expandable;
    /**
     * When set, equal runs also get a background span in the theme's background colour.
     */
    public boolean highlightTrim;
    public boolean darkTheme;
    public boolean altColors;

    public DiffMarkup(Difference difference) {
        this.difference = difference;
    }

    public void addTrimListener(TrimClickListener listener) {
        trimListeners.add(listener);
    }

    /**
     * Has to be re-run after computeTrim changes trimmed, since buildMarkup only reads plainText.
     */
    public void updatePlainText() {
        plainText = trimmed ? difference.getTrimmedText() : difference.getPlainText();
    }

    /**
     * The result is never true when getPercentage exceeds 0.40. Otherwise it is true when over
     * 1024 characters are identical, or when equal runs together hold more than 16 newlines. For
     * example, with 0.1 changed, 500 identical characters and equal runs of 10 and 8 newlines, the
     * count reaches 18 on the second run and returns true at once.
     */
    public boolean shouldCollapse() {
        double changePercentage = difference.getPercentage();
        if (changePercentage > 0.40) {
            return false;
        }

        int identicalChars = difference.getCharsIdentical();
        if (identicalChars > 1024) {
            return true;
        }

        int numNewlines = 0;
        int maxNewlines = 16;
        for (diff_match_patch.Diff diff : difference.getDiffs()) {
            // Only EQUAL runs add newlines; inserted and deleted text never counts toward the
            // limit.
            switch (diff.operation) {
                case EQUAL:
                    numNewlines += TextUtils2.countChar(diff.text, '\n');
                    if (numNewlines > maxNewlines) {
                        return true;
                    }
            }
        }

        return false;
    }

    /**
     * mark decides whether each diff's marks become link spans. Any failure is logged and the
     * unstyled plainText is returned, so the caller still gets text to show.
     */
    public CharSequence buildMarkup(boolean mark) {
        try {
            return applySpans(plainText, difference.getDiffs(), trimmed, mark);
        } catch (Throwable e) {
            Logger2.logError(10101001L, "markup", e);
            return plainText;
        }
    }

    /**
     * Keeps minPos as the start of the current diff inside charSequence, advancing it by each
     * run's length. Span ends are clamped to the text length, so a mismatch between text and diffs
     * shows as a logged error rather than a setSpan exception.
     */
    public final Spannable applySpans(CharSequence charSequence, List<diff_match_patch.Diff> diffs, boolean expandCtx, boolean expandMarks) {
        int minPos;
        int maxPos;
        Spannable spanned = new SpannableString(charSequence);

        maxPos = charSequence.length();

        int deleteBgColor = darkTheme ? DARK_RED_BG : (altColors ? RED_BG_ALT : RED_BG);
        int deleteTextColor = darkTheme ? RED_TEXT_BRIGHT : RED_TEXT;

        int insertBgColor = darkTheme ? DARK_GREEN_BG : (altColors ? GREEN_BG_ALT : GREEN_BG);
        int insertTextColor = darkTheme ? GREEN_INSERT_TEXT : GREEN_TEXT;

        int background = darkTheme ? INVERTED_WHITE : WHITE;
        int foreground = darkTheme ? INVERTED_GREY_TEXT : GREY_TEXT;
        int trimTextColor = darkTheme ? SLATE_TEXT : GREY_MUTED;

        minPos = 0;


        for (diff_match_patch.Diff uDiff : diffs) {
            final int endPos;
            final int charPos;
            int len = uDiff.text.length();

            final DiffContextTrimmer.TrimInfo trimInfo = uDiff.trimming;
            HtmlEditor htmlEditor = uDiff.marks;
            // A hidden equal run occupies only its trimmed text in charSequence; a 100-character
            // run trimmed to 30 advances minPos by 30.
            if (expandCtx && trimInfo != null && !trimInfo.isVisible()) {
                len = uDiff.trimming.getTrimmed().length();
            }

            endPos = minPos + len;
            // On overrun, the error is logged and the span end is set to maxPos. minPos is clamped
            // too, so start never exceeds end. Because minPos still advances by len afterwards,
            // every later diff also takes this branch.
            if (endPos > maxPos) {
                String posDiff = endPos + " > " + maxPos;
                Logger2.logError(18252983L, "end > total: " + posDiff, new IndexOutOfBoundsException(posDiff));
                minPos = Math.min(minPos, maxPos);
                charPos = maxPos;
            } else {
                charPos = endPos;
            }
            // URL given to the link spans of this diff's marks: the from-URL for deletions, and
            // the to-URL for insertions and equal runs.
            String actionUrl;

            switch (uDiff.operation) {
                case DELETE:
                    // With INCLUSIVE_EXCLUSIVE, text inserted at the range start takes the span,
                    // but text inserted at the end does not.
                    spanned.setSpan(new StrikethroughSpan(), minPos, charPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spanned.setSpan(new BackgroundColorSpan(deleteBgColor), minPos, charPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spanned.setSpan(new ForegroundColorSpan(deleteTextColor), minPos, charPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    actionUrl = difference.getFromUrl();
                    break;
                case INSERT:
                    spanned.setSpan(new BackgroundColorSpan(insertBgColor), minPos, charPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spanned.setSpan(new ForegroundColorSpan(insertTextColor), minPos, charPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spanned.setSpan(new StyleSpan(Typeface.BOLD), minPos, charPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    actionUrl = difference.getToUrl();
                    break;
                case EQUAL:
                default:
                    // Same test that shortened len, so this branch handles exactly the runs
                    // measured by their trimmed text.
                    if (expandCtx && trimInfo != null && !trimInfo.isVisible()) {
                        // expanded context
                        if (highlightTrim) {
                            spanned.setSpan(new BackgroundColorSpan(background), minPos, charPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        // if trimmed, give the trim element a different coloring
                        if (trimInfo.getEllipsisStart() >= 0) {
                            // Ellipsis offsets are relative to the run's trimmed text, and adding
                            // minPos moves them into charSequence: a run at 200 with an ellipsis
                            // at 10..13 colours 210..213.
                            int from = trimInfo.getEllipsisStart() + minPos;
                            int to = trimInfo.getEllipsisEnd() + minPos;
                            // The end is clamped to the text length, and from is clamped with it
                            // so the range stays ordered.
                            if (to > maxPos) {
                                String posDiff = to + " > " + maxPos;
                                Logger2.logError(838923289L, "to > total: " + posDiff, new IndexOutOfBoundsException(posDiff));
                                from = Math.min(from, maxPos);
                                to = maxPos;
                            }

                            // The run is split into three foreground ranges: text before the
                            // ellipsis, the ellipsis in trimTextColor, and text after it.
                            spanned.setSpan(new ForegroundColorSpan(foreground), minPos, from, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            spanned.setSpan(new ForegroundColorSpan(trimTextColor), from, to, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            if (expandable) {
                                // updateDrawState is left empty so ClickableSpan's default link
                                // styling is skipped and the ellipsis keeps trimTextColor.
                                spanned.setSpan(new ClickableSpan() {
                                    @Override
                                    public void onClick(View view) {
                                        for (TrimClickListener listener : trimListeners) {
                                            listener.onTrimClicked(trimInfo);
                                        }
                                    }

                                    @Override
                                    public void updateDrawState(TextPaint ds) {

                                    }
                                }, from, to, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                            spanned.setSpan(new ForegroundColorSpan(foreground), to, charPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            // Marks are offsets into the untrimmed run, so they are shifted on the
                            // result of copy() rather than on uDiff.marks. The hidden text plus
                            // the ellipsis is removed, then a gap of ellipsis length is inserted
                            // where the ellipsis now stands.
                            if (expandMarks && htmlEditor != null) {
                                htmlEditor = uDiff.marks.copy();
                                int originalLength = uDiff.text.length();
                                int trimmedLength = trimInfo.getTrimmed().length();
                                int trimOffset = originalLength - trimmedLength;
                                int ellipsisLength = trimInfo.getEllipsisEnd() - trimInfo.getEllipsisStart();
                                int trimStart = trimInfo.getEllipsisStart();
                                // The removed range covers the cut-out text plus the ellipsis,
                                // widened by one whitespace character before and one after. For
                                // example, with a text of 100, a trimmed length of 30, an ellipsis
                                // at 10..13 and spaces on both sides: trimOffset is 70, trimStart
                                // is 9 and ellipsisLength is 5, giving removeRange(9, 84) and then
                                // insert(9, 5).
                                if (trimStart > 0 && Character.isWhitespace(uDiff.text.charAt(trimStart - 1))) {
                                    trimStart -= 1;
                                    ellipsisLength++;
                                }
                                // The space after the ellipsis is checked in charSequence (trimmed
                                // positions), while the space before it is checked in the run's
                                // untrimmed text; both sides sit at the same offsets in either
                                // text.
                                int endDelimPosition = trimInfo.getEllipsisEnd() + minPos;
                                if (endDelimPosition < charSequence.length() &&
                                        Character.isWhitespace(charSequence.charAt(endDelimPosition))) {
                                    ellipsisLength++;
                                }
                                htmlEditor.removeRange(trimStart, trimStart + trimOffset + ellipsisLength);
                                htmlEditor.insert(trimStart, ellipsisLength);
                            }
                        }
                    } else {
                        // not expanding
                        if (highlightTrim) {
                            spanned.setSpan(new BackgroundColorSpan(background), minPos, charPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        spanned.setSpan(new ForegroundColorSpan(foreground), minPos, charPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    actionUrl = difference.getToUrl();
                    break;
            }
            // Each mark becomes a LinkClickableSpan at minPos plus its offsets; for a hidden-trim
            // run these are the shifted copy's offsets.
            if (expandMarks && htmlEditor != null) {
                for (Mark m : htmlEditor.getMarks()) {
                    spanned.setSpan(new LinkClickableSpan(actionUrl, m.getValue()), minPos + m.getStart(), minPos + m.getEnd(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            // Advances by the unclamped len, so offsets stay aligned with the diff list even after
            // an overrun was clamped.
            minPos += len;
        }
        return spanned;
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void setAltColors(boolean altColors) {
        this.altColors = altColors;
    }

    /**
     * On success, trimmed takes the result of trimDiffs(). On exception, the error is logged and
     * trimmed keeps its previous value. updatePlainText should follow either way.
     */
    public void computeTrim(DiffContextTrimmer.TrimSettings trimSettings) {
        try {
            trimmed = new DiffContextTrimmer(difference, trimSettings).trimDiffs();
        } catch (Exception e) {
            Logger2.logError(289628923598L, "diff-calc trim", e);
        }
    }

    /**
     * Called once per registered listener for each tap on an expandable ellipsis.
     */
    public interface TrimClickListener {
        void onTrimClicked(DiffContextTrimmer.TrimInfo trimInfo);
    }
}
