package app.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The marks (links) over a text, kept by offset, which follow the text as ranges are inserted or
 * cut out of it.
 */
public class HtmlEditor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Mark> nodes = new ArrayList<>();

    public void addLink(int start, int end, String url) {
        nodes.add(new Mark(start, end, url));
    }

    public List<Mark> getMarks() {
        return nodes;
    }

    /**
     * The first link that overlaps [start, end), or null.
     */
    public Mark getLinkAt(int start, int end) {
        for (Mark m : nodes) {
            if (m.getStart() < end && start < m.getEnd())
                return m;
        }
        return null;
    }

    /**
     * The marks that overlap [from, to), clipped to it, with offsets relative to from.
     */
    public HtmlEditor getMarks(int from, int to) {
        HtmlEditor part = new HtmlEditor();
        for (Mark m : nodes) {
            int start = Math.max(m.getStart(), from);
            int end = Math.min(m.getEnd(), to);
            if (start < end)
                part.addLink(start - from, end - from, m.getValue());
        }
        return part;
    }

    public HtmlEditor copy() {
        HtmlEditor copy = new HtmlEditor();
        copy.nodes.addAll(nodes);
        return copy;
    }

    /**
     * Text of the given length was inserted at pos: later marks move right, a mark around pos
     * grows.
     */
    public void insert(int pos, int length) {
        for (int i = 0; i < nodes.size(); i++) {
            Mark m = nodes.get(i);
            int start = m.getStart() >= pos ? m.getStart() + length : m.getStart();
            int end = m.getEnd() > pos ? m.getEnd() + length : m.getEnd();
            nodes.set(i, new Mark(start, end, m.getValue()));
        }
    }

    /**
     * The text [start, end) was cut out: marks inside it go, later marks move left.
     */
    public void removeRange(int start, int end) {
        for (int i = nodes.size() - 1; i >= 0; i--) {
            Mark m = nodes.get(i);
            int newStart = shift(m.getStart(), start, end);
            int newEnd = shift(m.getEnd(), start, end);
            if (newStart >= newEnd)
                nodes.remove(i);
            else
                nodes.set(i, new Mark(newStart, newEnd, m.getValue()));
        }
    }

    /** {"marks": [[start, end, value], ...]}, as toJsonObject writes it. */
    public static HtmlEditor fromJson(JSONObject json) throws JSONException {
        HtmlEditor editor = new HtmlEditor();
        JSONArray marks = json.getJSONArray("marks");
        for (int i = 0; i < marks.length(); i++) {
            JSONArray m = marks.getJSONArray(i);
            editor.addLink(m.getInt(0), m.getInt(1), m.isNull(2) ? null : m.getString(2));
        }
        return editor;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONArray marks = new JSONArray();
        for (Mark m : nodes) {
            marks.put(new JSONArray().put(m.getStart()).put(m.getEnd()).put(m.getValue() == null ? JSONObject.NULL : m.getValue()));
        }
        return new JSONObject().put("marks", marks);
    }

    private static int shift(int pos, int start, int end) {
        if (pos <= start)
            return pos;
        return pos >= end ? pos - (end - start) : start;
    }
}
