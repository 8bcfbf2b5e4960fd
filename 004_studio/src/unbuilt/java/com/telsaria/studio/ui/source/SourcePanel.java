/*
 * Shows an entity listener's Java source in a full-size code editor and writes edits back:
 * loadSource fills the editor, and saveSource checks the text before storing it on the listener
 * and in the listener store.
 */
package com.telsaria.studio.ui.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.code.parser.JavaKeywords;
import com.telsaria.studio.backend.listeners.EntityListenerStore;
import com.telsaria.studio.backend.listeners.ListenerSourceChecker;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.entitylisteners.EntityListenerTab;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class SourcePanel extends Panel implements EntityListenerTab {

    protected AceEditor editor;

    private EntityListenerStore sourceStore;
    private JavaKeywords parser;
    private ListenerSourceChecker listenerValidator;
    private App app;
    private Messages messages;

    public SourcePanel(EntityListenerStore sourceStore, JavaKeywords parser, ListenerSourceChecker listenerValidator, App app, Messages messages) {
        this.sourceStore = sourceStore;
        this.parser = parser;
        this.listenerValidator = listenerValidator;
        this.app = app;
        this.messages = messages;

        VerticalLayout content = new VerticalLayout();
        content.setHeight("100%");
        setContent(content);
        setSizeFull();
        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setMode(AceMode.java);
        editor.setShowGutter(true);
        editor.setSizeFull();
        content.addComponent(editor);
    }

    @Override
    public void loadSource(EntityListener listener) {
        // The value is replaced only when it differs, so loading the same source again leaves the
        // editor as it is.
        if (!Objects.equals(editor.getValue(), listener.getSource())) {
            editor.setValue(listener.getSource());
        }
    }

    @Override
    public boolean saveSource(EntityListener listener) {
        // Null editor text becomes an empty string, so the checks and the stored source never see
        // null.
        String listenerSource = Strings.nullToEmpty(editor.getValue());
        // A failed listener check only shows a message and the save goes on; only a parse failure
        // returns false, leaving the listener and the store unchanged.
        if (!listenerValidator.isListenerSource(listenerSource)) {
            app.showTrayMessage(messages.getMessage("EntityListenersSourcePanel.notListener"));
        }
        if (!parser.isParsable(listenerSource, "source")) {
            app.showTrayMessage("Java parse error");
            return false;
        }

        listener.setSource(listenerSource);
        sourceStore.save(listener);
        return true;
    }

    @Override
    public void onDeactivate() {
        // do nothing
    }

    @Override
    public void focusEditor() {
        // Hidden or disabled editors are skipped; otherwise the cursor is placed at the first row
        // and column after focusing.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorRowCol(0, 0);
        }
    }
}
