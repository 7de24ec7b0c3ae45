/*
 * Collects CSV text row by row. addCell appends an escaped cell to the current row, endRow moves
 * that row into rows and widens columnCount, and addHeader writes into a separate header row.
 * writeTo first commits any pending row, then emits the header and each data row, padding every
 * row to columnCount with empty cells and ending lines with CRLF.
 */
package app.archive;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

/**
 *  Table used for exporting CSV files. It's used in an append-only manner,
 *  and once a cell has been added, it can never be accessed again.
 */
public class CsvTable {

    /** all data rows except for the header row */
    public final List<CsvRow> rows = new LinkedList<>();
    /**
     * Width of the widest data row seen by endRow; the header row is not counted.
     */
    public int columnCount;

    public CsvRow headerRow;
    public CsvRow currentRow = new CsvRow();


    public void addHeader(String value) {
        // currentRow is swapped out so addCell's escaping also applies to the header, then
        // restored so pending data cells are kept.
        CsvRow swap = currentRow;
        if (headerRow == null) {
            headerRow = new CsvRow();
        }
        currentRow = headerRow;
        addCell(value);
        currentRow = swap;
    }

    public void addCell(String value) {
        final String COMMA = ",";
        final String QUOTE = "\"";

        CsvRow row = currentRow;
        StringBuilder line = row.line;

        // The comma goes before every cell except the first of its row.
        if (row.cellCount++ != 0) {
            line.append(COMMA);
        }

        boolean needsQuote = false;
        // Cells containing whitespace, quotes, commas or semicolons are quoted, so He said "hi"
        // becomes "He said ""hi""". An empty value is written as an empty field.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\t' || c == '\n' || c == '\r'
                    || c == ' ' || c == '"' || c == ',' || c == ';') {
                needsQuote = true;
                break;
            }
        }

        if (!needsQuote) {
            line.append(value);
        } else {
            line.append(QUOTE);
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // double up any quotes in the cell
                if (c == '"') {
                    line.append(QUOTE).append(QUOTE);
                } else {
                    line.append(c);
                }
            }
            line.append(QUOTE);
        }
    }

    public void endRow() {
        CsvRow row = currentRow;
        if (row.cellCount <= 0) return; // can't append a zero-size row to the table

        rows.add(row);
        int cellCount = currentRow.cellCount;
        if (cellCount > columnCount) columnCount = cellCount;
        // Because empty rows are ignored, calling endRow twice never adds a blank row.
        currentRow = new CsvRow();
    }

    /** Returns the number of columns included in each row. */
    public int getColumnCount() {
        return columnCount;
    }

    public final void writeRow(Writer writer, CsvRow row) throws IOException {
        writer.write(row.line.toString());
        // With columnCount 4, a row holding a,b is written as a,b,, so every line has the same
        // number of fields.
        for (int a = row.cellCount; a < columnCount; a++) {
            writer.write(",");
        }
        writer.write("\r\n");
    }

    public void writeTo(Writer writer) throws IOException {
        endRow();
        if (headerRow != null) {
            writeRow(writer, headerRow);
        }
        for (CsvRow row : rows) {
            writeRow(writer, row);
        }
    }

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        try {
            writeTo(writer);
        } catch (IOException e) {
            throw new Error(e);
        }
        return writer.toString();
    }

    public static class CsvRow {
        public int cellCount;
        public StringBuilder line = new StringBuilder();
    }

}
