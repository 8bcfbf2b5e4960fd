/*
 * Read-only Java source view that implements EnumEditor. loadEnum shows the enum's source, and
 * validateEnum checks that the editor text parses before storing it back into the enum. parser
 * supplies the parse check, and app shows the error.
 */
package com.telsaria.studio.ui.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.source.EntitySourceStore;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.enumdesign.EnumEditor;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class SourceEditorPanel extends Panel implements EnumEditor {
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
        editor.setShowGutter(true);
        editor.setShowGutter(true);
        editor.setSizeFull();
        editor.setMode(AceMode.java);
        editor.setReadOnly(true);
        layout.addComponent(editor);
    }

    @Override
    public void loadEnum(com.telsaria.studio.common.model.Enum enumEntity) {
        // The value is replaced only when it differs. Read-only is lifted just for this call
        // because Vaadin fields refuse setValue while read-only.
        if (!Objects.equals(editor.getValue(), enumEntity.getSource())) {
            editor.setReadOnly(false);
            editor.setValue(enumEntity.getSource());
            editor.setReadOnly(true);
        }
    }

    @Override
    public boolean validateEnum(com.telsaria.studio.common.model.Enum enumEntity) {
        // A null editor value is treated as empty text. On a parse failure the enum is left
        // unchanged and false is returned.
        String value = Strings.nullToEmpty((String) editor.getValue());
        if (!parser.canParse(value, "source")) {
            app.showError("Java parse error");
            return false;
        }
        enumEntity.setSource(value);
        return true;
    }

    @Override
    public void deactivate() {
    }
}
