/*
 * Shows an enum's Java source in a read-only code editor that fills the panel, and writes it back
 * on commit. activate loads the enum's source into the editor. commit checks the editor text with
 * the Java parser before it stores that text on the enum. deactivate does nothing.
 */
package com.telsaria.studio.ui.enumd.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.enumd.EnumDesignPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class EnumSourcePanel extends Panel implements EnumDesignPanel {

    private AceEditor aceEditor;
    private App app;
    private JavaParser javaParser;

    public EnumSourcePanel(App app, JavaParser javaParser) {
        this.app = app;
        this.javaParser = javaParser;

        VerticalLayout content = new VerticalLayout();
        content.setHeight("100%");
        setContent(content);

        setSizeFull();
        setStyleName("light-bg");

        aceEditor = new CodeEditor();
        aceEditor.setShowGutter(true);
        aceEditor.setShowGutter(true);
        aceEditor.setSizeFull();
        aceEditor.setMode(AceMode.java);
        // The editor starts read-only, and activate lifts this only for the moment it loads new
        // text.
        aceEditor.setReadOnly(true);

        content.addComponent(aceEditor);
    }

    @Override
    public void activate(com.telsaria.studio.common.model.Enum anEnum) {
        // Skips the reload when the text already matches; Objects.equals keeps a null source or a
        // null editor value from failing the comparison.
        if (!Objects.equals(aceEditor.getValue(), anEnum.getSource())) {
            aceEditor.setReadOnly(false);
            aceEditor.setValue(anEnum.getSource());
            aceEditor.setReadOnly(true);
        }
    }

    @Override
    public boolean commit(com.telsaria.studio.common.model.Enum anEnum) {
        // A null editor value is treated as an empty string before parsing. On a parse failure the
        // enum is left unchanged and false is returned.
        String source = Strings.nullToEmpty(aceEditor.getValue());
        if (!javaParser.isValid(source, "source")) {
            app.showWrapNotification("Java parse error");
            return false;
        }
        anEnum.setSource(source);
        return true;
    }

    @Override
    public void deactivate() {
        // no action
    }
}
