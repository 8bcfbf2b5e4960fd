/*
 * Shows a service's bean source in a read-only Java-mode code editor and checks it with a parser
 * for the bean's language. loadService picks that parser and copies the source into the editor.
 * validate parses the editor text and, only if it parses, stores it back into the definition.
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

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class BeanSourcePanel extends Panel implements ServiceDesignView {
    private AceEditor editor;

    private App app;

    private AstParser parser;
    private ParserFactory parserFactory;

    public BeanSourcePanel(App app, ParserFactory parserFactory) {
        this.app = app;
        this.parserFactory = parserFactory;
        // Java parser until the first loadService picks the bean's language.
        parser = parserFactory.getParser(ScriptLanguage.JAVA);

        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setMode(AceMode.java);

        editor.setShowGutter(true);

        editor.setSizeFull();

        editor.setReadOnly(true);

        setContent(editor);

        setSizeFull();
    }

    @Override
    public void loadService(ServiceDefinition service) {
        parser = parserFactory.getParser(service.getBeanLanguage());
        // The editor is only touched when the text differs. Read-only is lifted around setValue
        // because a read-only Vaadin field rejects value changes.
        if (!Objects.equals(editor.getValue(), service.getBeanSource())) {
            editor.setReadOnly(false);
            editor.setValue(service.getBeanSource());
            editor.setReadOnly(true);
        }
    }

    @Override
    public boolean validate(ServiceDefinition service) {
        // An empty editor value is parsed as an empty string.
        String s = Strings.nullToEmpty(editor.getValue());

        if (!parser.isParsable(s, "source")) {
            ScriptLanguage language = parser.getLanguage();
            // The error names the parser's language, so a failed Java parse reports that language.
            app.showError(language + " parse error");
            return false;
        }

        service.setBeanSource(s);
        return true;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void activate() {
        // Moves to the editor's start when it can take focus, otherwise focuses the panel.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorPosition(0);
        } else {
            focus();
        }
    }
}
