/*
 * Shows a service's interface source read-only in a full-height Java-mode code editor inside a
 * vertical layout. On apply, it writes the text back to the service only if a parser accepts it.
 * showService first switches the parser to the service's language, so applyTo validates against
 * the language of the service shown last. Until the first showService call, the Java parser chosen
 * in the constructor applies.
 */
package com.telsaria.studio.ui.editor.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ast.SourceParserFactory;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.rest.ServicePanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class InterfaceSourceEditor extends Panel implements ServicePanel {

    private AceEditor editor;

    private App app;

    private SourceParser parser;

    private SourceParserFactory registry;


    public InterfaceSourceEditor(App app, SourceParserFactory registry) {
        this.app = app;
        this.registry = registry;
        parser = this.registry.getSourceParser(SourceType.JAVA);
        // The editor sits in a VerticalLayout set to 100% height, not directly in the panel, so it
        // can fill the panel's height.
        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("100%");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");
        editor = new CodeEditor();
        editor.setMode(AceMode.java);
        editor.setShowGutter(true);
        editor.setSizeFull();
        // Read-only for the user; showService is the only writer.
        editor.setReadOnly(true);
        layout.addComponent(editor);
    }

    @Override
    public void showService(Service service) {
        parser = registry.getSourceParser(service.getLanguage());
        // Skips the write when the editor already holds this text. Read-only is dropped only for
        // the setValue call, since a read-only Vaadin field refuses new values.
        if (!Objects.equals(editor.getValue(), service.getInterfaceSource())) {
            editor.setReadOnly(false);
            editor.setValue(service.getInterfaceSource());
            editor.setReadOnly(true);
        }
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void activate() {
        // Focuses the editor with the cursor at position 0. It falls back to focusing the panel
        // when the editor is null, invisible or disabled.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorPosition(0);
        } else {
            focus();
        }
    }

    @Override
    public boolean applyTo(Service service) {
        // Null editor text becomes "" so the parser never receives null.
        String source = Strings.nullToEmpty(editor.getValue());
        // A failed parse leaves the service's interface source untouched, shows a notification
        // built from SourceType.getName(), and returns false.
        if (!parser.isValid(source, "source")) {
            SourceType language = parser.getSourceType();
            app.showTrayNotification(language.getName() + " parse error");
            return false;
        } else {
            service.setInterfaceSource(source);
            return true;
        }
    }
}
