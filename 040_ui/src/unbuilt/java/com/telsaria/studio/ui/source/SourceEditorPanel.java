/*
 * Editor tab that shows an enum's Java source in an Ace code editor, with the gutter on and Java
 * mode set. load copies the model's source into the editor. save writes the editor text back to
 * the same model field only if the parser accepts it. The editor is read-only, so save writes back
 * the text that load put there.
 */
package com.telsaria.studio.ui.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.source.java.JavaSourceParser;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.enumd.EditorTab;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class SourceEditorPanel extends Panel implements EditorTab {

    private AceEditor editor;
    private App app;
    private JavaSourceParser parser;

    public SourceEditorPanel(App app, JavaSourceParser parser) {
        this.app = app;
        this.parser = parser;

        VerticalLayout panelLayout = new VerticalLayout();
        panelLayout.setHeight("100%");
        setContent(panelLayout);
        setSizeFull();
        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setShowGutter(true);
        editor.setShowGutter(true);
        editor.setSizeFull();
        editor.setMode(AceMode.java);
        // Starts read-only; load lifts this only for its own write.
        editor.setReadOnly(true);
        panelLayout.addComponent(editor);
    }

    @Override
    public void load(EnumModel e) {
        // Equal text, including both being null, leaves the editor untouched.
        if (!Objects.equals(editor.getValue(), e.getSource())) {
            // Read-only is lifted for the write and restored right after, because the field
            // rejects value changes while it is read-only.
            editor.setReadOnly(false);
            editor.setValue(e.getSource());
            editor.setReadOnly(true);
        }
    }

    @Override
    public boolean save(EnumModel e) {
        // Null editor content is parsed as an empty string.
        String java = Strings.nullToEmpty((String) editor.getValue());

        // On a parse failure the model keeps its old source, an error is shown, and false is
        // returned.
        if (parser.canParse(java, "source")) {
            e.setSource(java);
        }
        else {
            app.showError("Java parse error");
            return false;
        }

        return true;
    }

    /**
     * Nothing to release here.
     */
    @Override
    public void close() {
    }
}
