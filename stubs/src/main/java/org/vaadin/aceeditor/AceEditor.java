// Stand-in for org.vaadin.aceeditor.AceEditor of the AceEditor Vaadin add-on (not served on Maven
// Central). Built on Vaadin's TextArea so that it renders with the default widgetset: the text is
// edited as plain text; mode and gutter are kept but have no visible effect.
package org.vaadin.aceeditor;

import com.vaadin.ui.TextArea;

import org.vaadin.aceeditor.client.AceEditorState;

public class AceEditor extends TextArea {

    private AceMode mode;
    private boolean showGutter = true;
    private int tabSize = 4;
    private boolean highlightActiveLine = true;

    public AceEditor() {
        super();
        setNullRepresentation("");
    }

    public void setMode(AceMode mode) {
        this.mode = mode;
    }

    /**
     * Selects the mode by its name, e.g. a file extension such as "xml"; a name that is not an
     * AceMode leaves no mode.
     */
    public void setMode(String modeName) {
        AceMode found = null;
        for (AceMode aceMode : AceMode.values()) {
            if (aceMode.name().equals(modeName)) {
                found = aceMode;
            }
        }
        this.mode = found;
    }

    public AceMode getMode() {
        return mode;
    }

    public void setShowGutter(boolean showGutter) {
        this.showGutter = showGutter;
    }

    public boolean isShowGutter() {
        return showGutter;
    }

    public void setTabSize(int tabSize) {
        this.tabSize = tabSize;
    }

    public int getTabSize() {
        return tabSize;
    }

    public void setHighlightActiveLine(boolean highlightActiveLine) {
        this.highlightActiveLine = highlightActiveLine;
    }

    public boolean isHighlightActiveLine() {
        return highlightActiveLine;
    }

    /**
     * Moves the cursor to the given zero-based row and column.
     */
    public void setCursorRowCol(int row, int col) {
        String text = getValue() == null ? "" : getValue();
        int pos = 0;
        for (int r = 0; r < row && pos < text.length(); r++) {
            int nl = text.indexOf('\n', pos);
            if (nl < 0) {
                pos = text.length();
                break;
            }
            pos = nl + 1;
        }
        setCursorPosition(pos + col);
    }

    /**
     * A TextArea cannot scroll to a row from the server; the cursor is put on the row instead.
     */
    public void scrollToRow(int row) {
        setCursorRowCol(row, 0);
    }

    @Override
    protected AceEditorState getState() {
        return (AceEditorState) super.getState();
    }

    @Override
    protected AceEditorState getState(boolean markAsDirty) {
        return (AceEditorState) super.getState(markAsDirty);
    }
}
