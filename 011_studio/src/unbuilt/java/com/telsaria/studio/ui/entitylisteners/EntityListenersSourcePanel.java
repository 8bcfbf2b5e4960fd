/*
 * Shows an entity listener's Java source in a full-size Ace editor and writes edits back to the
 * model. loadListener copies the model's source into the editor. validateListener reads the editor
 * text, checks it, and saves it into the model and the ListenerStore. refresh moves focus to the
 * top of the editor. The editor text is the only state this panel works on, so reset has nothing
 * to clear.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.code.parser.JavaKeywords;
import com.telsaria.studio.backend.listener.ListenerChecker;
import com.telsaria.studio.backend.listener.ListenerStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.EntityListenerModel;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.listener.ListenerEditor;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class EntityListenersSourcePanel extends Panel implements ListenerEditor {

    protected AceEditor editor;

    private ListenerStore listenerStore;
    private JavaKeywords validator;
    private ListenerChecker listenerChecker;
    private App app;
    private Messages messages;

    public EntityListenersSourcePanel(ListenerStore listenerStore, JavaKeywords validator, ListenerChecker listenerChecker, App app, Messages messages) {
        this.listenerStore = listenerStore;
        this.validator = validator;
        this.listenerChecker = listenerChecker;
        this.app = app;
        this.messages = messages;

        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("100%");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setMode(AceMode.java);
        editor.setShowGutter(true);
        editor.setSizeFull();

        layout.addComponent(editor);
    }

    @Override
    public void loadListener(EntityListenerModel listener, boolean reload) {
        // The text is replaced only when it differs, so loading the same listener again leaves the
        // editor content and cursor untouched; the reload flag plays no part here.
        if (!Objects.equals(editor.getValue(), listener.getSource())) {
            editor.setValue(listener.getSource());
        }
    }

    @Override
    public boolean validateListener(EntityListenerModel listener) {
        // A null editor value becomes "", so both checks below always get a string.
        String value = Strings.nullToEmpty((String)editor.getValue());
        // A source not recognised as a listener only raises a notification; the method still goes
        // on to the parse check and may save.
        if (!listenerChecker.isListener(value)) {
            app.showTrayNotification(messages.get("EntityListenersSourcePanel.notListener"));
        }

        // Only a parse failure stops the save and returns false, leaving both model and store
        // unchanged.
        if (!validator.validate(value, "source")) {
            app.showTrayNotification("Java parse error");
            return false;
        }

        // The model is updated before it is stored, so the store receives the new source.
        listener.setSource(value);
        listenerStore.save(listener);

        return true;
    }

    @Override
    public void reset() {
    }

    @Override
    public void refresh() {
        // focus the editor and place the cursor at the start
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            // Row 0, column 0 is the first character of the source.
            editor.setCursorRowCol(0, 0);
        }
    }
}
