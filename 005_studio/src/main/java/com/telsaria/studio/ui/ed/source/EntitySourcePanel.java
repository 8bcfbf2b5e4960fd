/*
 * Shows an entity's Java source in a read-only Ace editor inside a designer panel, and connects a
 * source code navigator to that editor. activate loads the entity's source, and commit parses the
 * editor text and writes it back to the entity only when it is valid. openingFocus puts the cursor
 * at the top of the text.
 */
package com.telsaria.studio.ui.ed.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.SourceCodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.ed.EntityDesignPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class EntitySourcePanel extends Panel implements EntityDesignPanel {

    protected CodeNavigator codeNavigator;
    private AceEditor aceEditor;
    private App app;
    private JavaParser javaParser;

    public EntitySourcePanel(App app, JavaParser javaParser) {
        this.app = app;
        this.javaParser = javaParser;

        VerticalLayout content = new VerticalLayout();
        content.setHeight("100%");
        setContent(content);
        setSizeFull();
        setStyleName("light-bg");

        aceEditor = new CodeEditor();
        aceEditor.setMode(AceMode.java);
        DebugIdHelper.setDebugId(aceEditor, "aceEditorEntityPage");
        aceEditor.setShowGutter(true);
        aceEditor.setSizeFull();
        aceEditor.setReadOnly(true);
        content.addComponent(aceEditor);

        codeNavigator = new SourceCodeNavigator(app, javaParser, aceEditor);
    }

    @Override
    public void activate(Entity entity) {
        // Reloads only when the text differs, so the editor is not reset when nothing changed.
        // Read-only is lifted briefly because a read-only Vaadin field rejects setValue.
        if (!Objects.equals(aceEditor.getValue(), entity.getSource())) {
            aceEditor.setReadOnly(false);
            aceEditor.setValue(entity.getSource());
            aceEditor.setReadOnly(true);
        }
    }

    @Override
    public boolean commit(Entity entity) {
        // A null editor value is checked as empty text. On a parse failure the entity is left
        // unchanged and false is returned.
        String javaText = Strings.nullToEmpty(aceEditor.getValue());
        if (!javaParser.isValid(javaText, "source")) {
            app.showWrapNotification("Java parse error");
            return false;
        }
        entity.setSource(javaText);
        return true;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void openingFocus() {
        // Focus is requested only when the editor is visible and enabled. The cursor then moves to
        // the first row and column.
        if (aceEditor != null && aceEditor.isVisible() && aceEditor.isEnabled()) {
            aceEditor.focus();
            aceEditor.setCursorRowCol(0, 0);
        }
    }

    public CodeNavigator getCodeNavigator() {
        return codeNavigator;
    }
}
