package app.net;

import java.io.Serializable;

/**
 * A value (a link target) attached to the text range [start, end).
 */
public class Mark implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int start;
    private final int end;
    private final String value;

    public Mark(int start, int end, String value) {
        this.start = start;
        this.end = end;
        this.value = value;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getValue() {
        return value;
    }
}
