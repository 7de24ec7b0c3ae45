package me.weltevo.diff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class DifferenceTest {
    static final String CONTEXT = "Our shop in the old town sells bread, cakes and coffee every day of the week. ";
    static final String BEFORE = "Opening hours: from nine. " + CONTEXT + "Call us.";
    static final String AFTER = "Opening hours: from ten. " + CONTEXT + "Call us.";

    @Test
    public void differenceOfTwoTextsIsTrimmedToItsContext() throws Exception {
        Difference diff = new Difference(BEFORE, AFTER);
        diff.computeDiffs();
        assertFalse(diff.isIdentical());
        assertEquals("nine. ", diff.getDeletedText("|", 2));
        assertEquals("ten. ", diff.getInsertedText("|", 2));
        assertEquals(11.0 / (BEFORE.length() + AFTER.length()), diff.getPercentage(), 1e-9);
        assertEquals(AFTER.length() + "nine. ".length(), diff.getPlainText().length());
        assertTrue(diff.toMarkup().contains("<del style=\"background:#ffe6e6;\">nine. </del>"));
        assertTrue(diff.toDeltaText().contains("<delete>nine. </delete><insert>ten. </insert>"));

        assertTrue(new DiffContextTrimmer(diff, DiffContextTrimmer.smallSettings).trimDiffs());
        String trimmed = diff.getTrimmedText().toString();
        assertTrue(trimmed, trimmed.startsWith("Opening hours: from nine. ten. "));
        assertTrue(trimmed, trimmed.contains("[\u2026]"));
        assertTrue(trimmed.length() < diff.getPlainText().length());

        // kept in the unseen-changes file: the trim state survives serialisation
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(diff);
        Difference read = (Difference) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(trimmed, read.getTrimmedText().toString());
        assertNotNull(read.getDiffs().getLast().trimming);

        read.getDiffs().getLast().trimming.setVisible(true);
        assertTrue(read.getTrimmedText().toString().endsWith(CONTEXT + "Call us."));
    }

    @Test
    public void equalAndOneSidedTexts() {
        Difference same = new Difference(BEFORE, new String(BEFORE));
        same.computeDiffs();
        assertTrue(same.isIdentical());
        assertEquals(0, same.getPercentRounded());

        Difference added = new Difference("", AFTER);
        added.computeDiffs();
        assertEquals(100, added.getPercentRounded());
        assertEquals(AFTER, added.getInsertedText("", 1));
        assertTrue(added.hasSignificantInsert());
        assertFalse(added.hasSignificantDelete());
    }
}
