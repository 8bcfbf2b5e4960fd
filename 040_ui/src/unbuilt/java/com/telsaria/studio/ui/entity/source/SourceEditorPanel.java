/*
 * Shows an entity's Java source in a read-only Ace code editor. load copies the entity's source
 * into the editor. save checks the editor text with the Java parser and writes it back to the
 * entity only if it parses. A SourceEditorBinding over the same editor, app and parser is created
 * once in the constructor and exposed through getWrapper.
 */
package com.telsaria.studio.ui.entity.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.source.parser.JavaSourceParser;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.EditorWrapper;
import com.telsaria.studio.ui.SourceEditorBinding;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.entity.EntityEditor;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class SourceEditorPanel extends Panel implements EntityEditor {

    protected EditorWrapper wrapper;

    private AceEditor editor;
    private App app;
    private JavaSourceParser parser;

    public SourceEditorPanel(App app, JavaSourceParser parser) {
        this.app = app;
        this.parser = parser;

        VerticalLayout wrapper = new VerticalLayout();
        wrapper.setHeight("100%");

        setContent(wrapper);
        setSizeFull();
        setStyleName("light-bg");

        this.editor = new CodeEditor();
        editor.setMode(AceMode.java);
        ComponentIds.setId(editor, "aceEditorEntityPage");
        editor.setShowGutter(true);
        editor.setSizeFull();
        editor.setReadOnly(true);

        wrapper.addComponent(editor);

        this.wrapper = new SourceEditorBinding(app, parser, editor);
    }

    @Override
    public void load(Entity entity) {
        // The editor is refreshed only when the text differs, so loading unchanged source does not
        // rewrite the content.
        if (!Objects.equals(editor.getValue(), entity.getSource())) {
            // Read-only is lifted around setValue, because a read-only Vaadin field rejects value
            // changes; it is restored right after.
            editor.setReadOnly(false);
            editor.setValue(entity.getSource());
            editor.setReadOnly(true);
        }
    }

    @Override
    public boolean save(Entity entity) {
        // A null editor value becomes "", so the parser always receives a string.
        String source = Strings.nullToEmpty(editor.getValue());
        if (!parser.validate(source, "source")) {
            app.showError("Java parse error");
            // On a parse failure the entity keeps its previous source and the caller gets false.
            return false;
        }

        entity.setSource(source);
        return true;
    }

    @Override
    public void onDeselect() {
    }

    @Override
    public void focusEditor() {
        // Focus is requested only for a visible, enabled editor, and the cursor is then placed at
        // the first row and column.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorRowCol(0, 0);
        }
    }

    public EditorWrapper getWrapper() {
        return wrapper;
    }
}
