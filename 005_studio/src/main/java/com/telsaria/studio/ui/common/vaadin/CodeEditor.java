package com.telsaria.studio.ui.common.vaadin;

import com.telsaria.studio.ui.client.codeeditor.CodeEditorClientRpc;
import com.telsaria.studio.ui.app.theme.StudioTheme;
import com.telsaria.studio.ui.client.codeeditor.CodeEditorState;

import org.vaadin.aceeditor.AceEditor;

/**
 * The Studio's source editor: an AceEditor with the Studio's shared state (Tab key handling) and
 * client calls (edit history reset). In single-row mode it edits one line, like a text field.
 */
public class CodeEditor extends AceEditor {

    private boolean singleRowMode;

    public CodeEditor() {
        super();
    }

    @Override
    protected CodeEditorState getState() {
        return (CodeEditorState) super.getState();
    }

    @Override
    protected CodeEditorState getState(boolean markAsDirty) {
        return (CodeEditorState) super.getState(markAsDirty);
    }

    public void setHandleTabKey(boolean handleTabKey) {
        getState().handleTabKey = handleTabKey;
    }

    public boolean isHandleTabKey() {
        return getState(false).handleTabKey;
    }

    public void setSingleRowMode(boolean singleRowMode) {
        this.singleRowMode = singleRowMode;
        if (singleRowMode) {
            setRows(1);
            setWordwrap(false);
            addStyleName(StudioTheme.CODE_EDITOR_SINGLE_ROW);
        } else {
            removeStyleName(StudioTheme.CODE_EDITOR_SINGLE_ROW);
        }
    }

    public boolean isSingleRowMode() {
        return singleRowMode;
    }

    /**
     * Clears the undo history on the client, e.g. after a new text has been loaded.
     */
    public void resetEditHistory() {
        getRpcProxy(CodeEditorClientRpc.class).resetEditHistory();
    }
}
