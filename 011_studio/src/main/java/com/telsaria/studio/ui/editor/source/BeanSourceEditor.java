/*
 * Shows a service's bean source read-only in a Java-mode code editor. On apply, it writes the
 * editor text back to the service only if a parser accepts it. showService switches the parser to
 * the service's language before loading the text, so applyTo checks against the language of the
 * last service shown. Before any showService call, the Java parser from the constructor is used.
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

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class BeanSourceEditor extends Panel implements ServicePanel {

    private AceEditor editor;

    private App app;

    private SourceParser parser;

    private SourceParserFactory registry;

    public BeanSourceEditor(App app, SourceParserFactory registry) {
        this.app = app;
        this.registry = registry;
        // Java is the starting parser only; showService replaces it with the parser for each shown
        // service's language.
        parser = registry.getSourceParser(SourceType.JAVA);
        setStyleName("light-bg");
        editor = new CodeEditor();
        editor.setMode(AceMode.java);
        editor.setShowGutter(true);
        editor.setSizeFull();
        // The editor stays read-only for the user; only showService writes to it.
        editor.setReadOnly(true);
        setContent(editor);
        setSizeFull();
    }

    @Override
    public void showService(Service service) {
        parser = registry.getSourceParser(service.getLanguage());
        // The text is replaced only when it differs from the editor's current value. Read-only is
        // lifted just around the write, because a read-only Vaadin field rejects setValue.
        if (!Objects.equals(editor.getValue(), service.getBeanSource())) {
            editor.setReadOnly(false);
            editor.setValue(service.getBeanSource());
            editor.setReadOnly(true);
        }
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void activate() {
        // Focuses the editor and puts the cursor at the start. If the editor is missing, hidden or
        // disabled, the panel itself takes focus instead.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorPosition(0);
        } else {
            focus();
        }
    }

    @Override
    public boolean applyTo(Service service) {
        // A null editor value is checked as an empty string rather than passed on as null.
        String source = Strings.nullToEmpty(editor.getValue());
        // On a parse failure the service is left unchanged and the caller gets false. The
        // notification names the current parser's SourceType.
        if (!parser.isValid(source, "source")) {
            SourceType language = parser.getSourceType();
            app.showTrayNotification(language + " parse error");
            return false;
        } else {
            service.setBeanSource(source);
            return true;
        }
    }
}
