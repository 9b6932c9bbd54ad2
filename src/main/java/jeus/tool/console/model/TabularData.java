/*
 * Holds one table for TableTemplate to print: literal strings or message ids for the title and
 * column names, a footer, and rows of cell values. When message ids are set they take precedence
 * over the literal strings, and they are resolved through ConsoleMessageBundle only when the
 * getters run.
 */
package jeus.tool.console.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jeus.tool.console.message.ConsoleMessageBundle;

/** A table of a result: title (or a header message resolved where it is printed), columns, rows and footer. */
public class TabularData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String footer;
    private int headerMessage;
    private Object[] headerArgs;
    private String[] displayNames;
    private int[] displayNameMessages;
    private final List<List<Object>> rows = new ArrayList<>();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    /**
     * Args is never null after this call, even with no arguments, because varargs then passes an
     * empty array; that is why getTitle prefers this header over setTitle once this has been
     * called.
     */
    public void setHeader(int message, Object... args) {
        headerMessage = message;
        headerArgs = args;
    }

    public void setDisplayNames(String[] displayNames) {
        this.displayNames = displayNames;
    }

    public void setDisplayNames(int[] messages) {
        displayNameMessages = messages;
    }

    /**
     * Each row is copied, so later changes to the caller's list do not reach the table.
     */
    public void addRow(List<?> row) {
        rows.add(new ArrayList<>(row));
    }

    public void addRow(Object... row) {
        addRow(Arrays.asList(row));
    }

    public String getTitle() {
        return headerArgs != null ? ConsoleMessageBundle.getMessage(headerMessage, headerArgs) : title;
    }

    public String getFooter() {
        return footer;
    }

    public String[] getDisplayNames() {
        if (displayNameMessages == null) {
            return displayNames;
        }
        return Arrays.stream(displayNameMessages).mapToObj(ConsoleMessageBundle::getMessage).toArray(String[]::new);
    }

    public List<List<Object>> getRows() {
        return rows;
    }
}
