/*
 * Renders a Result as console text: non-list data prints as its own string, and each TabularData
 * in a list prints as a titled, boxed table with columns padded to their widest cell, followed by
 * its footer. The private format appends every table into one shared builder, and appendRow draws
 * each line between the rules.
 */
package jeus.tool.console.template;

import java.util.Collections;
import java.util.List;

import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

/** Prints a result whose data is a list of tables as text. */
public class TableTemplate {

    public String format(Result result) {
        StringBuilder out = new StringBuilder();
        Object data = result.getData();
        // Data that is not a list gives its text plus a line break, or an empty string for null; a
        // list must hold only TabularData.
        if (!(data instanceof List)) {
            return data == null ? "" : data + System.lineSeparator();
        }
        for (Object table : (List<?>) data) {
            format((TabularData) table, out);
        }
        return out.toString();
    }

    private void format(TabularData table, StringBuilder out) {
        String nl = System.lineSeparator();
        if (table.getTitle() != null) {
            out.append("================================================================================").append(nl)
                    .append(table.getTitle()).append(nl);
        }
        String[] names = table.getDisplayNames();
        if (names != null) {
            // A column is as wide as its longest text among the header and the cells: header
            // "Name" with cell "server1" gives 7, so its rule segment is 9 dashes.
            int[] widths = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                widths[i] = names[i].length();
                for (List<Object> row : table.getRows()) {
                    if (i < row.size()) widths[i] = Math.max(widths[i], String.valueOf(row.get(i)).length());
                }
            }
            StringBuilder rule = new StringBuilder("+");
            for (int width : widths) {
                rule.append(String.join("", Collections.nCopies(width + 2, "-"))).append('+');
            }
            out.append(rule).append(nl);
            appendRow(out, List.of((Object[]) names), widths);
            out.append(rule).append(nl);
            for (List<Object> row : table.getRows()) {
                appendRow(out, row, widths);
            }
            out.append(rule).append(nl);
        }
        if (table.getFooter() != null) {
            out.append(table.getFooter()).append(nl);
        }
    }

    private void appendRow(StringBuilder out, List<Object> row, int[] widths) {
        out.append('|');
        for (int i = 0; i < widths.length; i++) {
            // Missing cells print blank, and cells past the header's count are not printed.
            String cell = i < row.size() ? String.valueOf(row.get(i)) : "";
            out.append(' ').append(cell).append(" ".repeat(widths[i] - cell.length())).append(" |");
        }
        out.append(System.lineSeparator());
    }
}
