package me.weltevo.diff;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

import app.net.HtmlEditor;

/**
 * The diff of two texts, computed by the diff-match-patch library. Its Diff is Serializable and
 * also carries the marks (links) of its text and its trim state.
 */
public class diff_match_patch {

    public enum Operation {
        DELETE, INSERT, EQUAL
    }

    public static class Diff implements Serializable {
        private static final long serialVersionUID = 1L;

        public Operation operation;
        public String text;
        public HtmlEditor marks;
        public DiffContextTrimmer.TrimInfo trimming;

        public Diff(Operation operation, String text) {
            this.operation = operation;
            this.text = text;
        }

        @Override
        public String toString() {
            return "Diff(" + operation + ",\"" + text + "\")";
        }
    }

    private final DiffMatchPatch dmp = new DiffMatchPatch();

    public LinkedList<Diff> diff_main(String text1, String text2) {
        return fromLibrary(dmp.diffMain(text1, text2, false));
    }

    /** Semantic cleanup: shifts and merges edits so that they read as whole changes. */
    public void e(LinkedList<Diff> diffs) {
        LinkedList<DiffMatchPatch.Diff> list = toLibrary(diffs);
        dmp.diffCleanupSemantic(list);
        diffs.clear();
        diffs.addAll(fromLibrary(list));
    }

    /** Merges neighbouring edits of the same kind and drops empty ones. */
    public void d(LinkedList<Diff> diffs) {
        LinkedList<DiffMatchPatch.Diff> list = toLibrary(diffs);
        dmp.diffCleanupMerge(list);
        diffs.clear();
        diffs.addAll(fromLibrary(list));
    }

    /** HTML: deletions in del, insertions in ins, unchanged text in span. */
    public String v(LinkedList<Diff> diffs, int sizeHint) {
        return dmp.diffPrettyHtml(toLibrary(diffs));
    }

    /** XML: one element per diff, named by its operation, in a diff element. */
    public String t(LinkedList<Diff> diffs, int sizeHint) {
        StringBuilder xml = new StringBuilder(sizeHint);
        xml.append("<diff>");
        for (Diff diff : diffs) {
            String tag = diff.operation.name().toLowerCase();
            xml.append('<').append(tag).append('>');
            xml.append(diff.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            xml.append("</").append(tag).append('>');
        }
        return xml.append("</diff>").toString();
    }

    private static LinkedList<Diff> fromLibrary(List<DiffMatchPatch.Diff> diffs) {
        LinkedList<Diff> result = new LinkedList<>();
        for (DiffMatchPatch.Diff d : diffs)
            result.add(new Diff(Operation.valueOf(d.operation.name()), d.text));
        return result;
    }

    private static LinkedList<DiffMatchPatch.Diff> toLibrary(List<Diff> diffs) {
        LinkedList<DiffMatchPatch.Diff> result = new LinkedList<>();
        for (Diff d : diffs)
            result.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.valueOf(d.operation.name()), d.text));
        return result;
    }
}
