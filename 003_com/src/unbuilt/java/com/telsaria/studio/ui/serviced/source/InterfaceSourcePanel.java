/*
 * Shows a service's interface source in a read-only Java-mode code editor placed in a full-height
 * vertical layout. loadService switches to a parser for the interface language and copies the
 * source into the editor. validate parses the editor text and, only if it parses, writes it into
 * the definition.
 */
package com.telsaria.studio.ui.serviced.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.ParserFactory;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.ServiceDefinition;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.service.ServiceDesignView;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class InterfaceSourcePanel extends Panel implements ServiceDesignView {
    private AceEditor editor;

    private App app;

    private AstParser parser;
    private ParserFactory parserFactory;

    public InterfaceSourcePanel(App app, ParserFactory parserFactory) {
        this.app = app;
        this.parserFactory = parserFactory;
        // Java parser until the first loadService picks the interface language.
        this.parser = this.parserFactory.getParser(ScriptLanguage.JAVA);

        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("100%");
        setContent(layout);

        setSizeFull();

        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setMode(AceMode.java);
        editor.setShowGutter(true);
        editor.setSizeFull();
        editor.setReadOnly(true);

        layout.addComponent(editor);
    }

    @Override
    public void loadService(ServiceDefinition service) {
        parser = parserFactory.getParser(service.getLanguage());
        // The editor is only rewritten when its text differs from the stored source. Read-only is
        // lifted around setValue because a read-only Vaadin field rejects value changes.
        if (!Objects.equals(editor.getValue(), service.getInterfaceSource())){
            editor.setReadOnly(false);
            editor.setValue(service.getInterfaceSource());
            editor.setReadOnly(true);
        }
    }

    @Override
    public boolean validate(ServiceDefinition service) {
        // An empty editor value is parsed as an empty string, and the definition keeps its old
        // source on failure.
        String s = Strings.nullToEmpty(editor.getValue());

        if (!parser.isParsable(s, "source")) {
            ScriptLanguage language = parser.getLanguage();
            // The message uses the language's getName text.
            app.showError(language.getName() + " parse error");
            return false;
        }

        service.setInterfaceSource(s);

        return true;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void activate() {
        // Puts the cursor at the start of the editor when it is visible and enabled, otherwise
        // focuses the panel.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorPosition(0);
        } else {
            focus();
        }
    }
}
