/*
 * Shows an entity's Java source in a read-only Ace code editor and hands the text back to the
 * entity when it is validated. The constructor builds the layout and attaches an AceCodeNavigator
 * to the same editor and source store. loadEntity fills the editor, isEntityValid stores the text
 * only if it parses, and save moves the caret to the start.
 */
package com.telsaria.studio.ui.ed.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.parser.EntitySourceStore;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.AceCodeNavigator;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.explorer.EntityEditorComponent;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class SourceEditorPanel extends Panel implements EntityEditorComponent {
    protected NavigationListener binder;

    private AceEditor editor;
    private App app;
    private EntitySourceStore parser;

    public SourceEditorPanel(App app, EntitySourceStore parser) {
        this.app = app;
        this.parser = parser;

        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("100%");
        setContent(layout);

        setSizeFull();
        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setMode(AceMode.java);
        TestIds.setComponentId(editor, "aceEditorEntityPage");
        editor.setShowGutter(true);
        editor.setSizeFull();
        editor.setReadOnly(true);
        layout.addComponent(editor);
        // The navigator is built over this same editor instance and is exposed through getBinder.
        binder = new AceCodeNavigator(app, parser, editor);
    }

    @Override
    public void loadEntity(Entity entity) {
        // Skips the write when the text is already equal, including when both are null. Vaadin
        // rejects setValue on a read-only field, so read-only is lifted only around the write.
        if(!Objects.equals(editor.getValue(), entity.getSource())) {
            editor.setReadOnly(false);
            editor.setValue(entity.getSource());
            editor.setReadOnly(true);
        }
    }

    @Override
    public boolean isEntityValid(Entity entity) {
        // A null editor value is parsed as empty text.
        String source = Strings.nullToEmpty(editor.getValue());
        if (!parser.isParsable(source, "source")) {
            app.showError("Java parse error");
            return false;
        } else {
            entity.setSource(source);
            return true;
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public void save() {
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorRowCol(0, 0);
        }
    }

    public NavigationListener getBinder() {
        return binder;
    }

}
