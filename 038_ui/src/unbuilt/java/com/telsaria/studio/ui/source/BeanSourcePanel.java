/*
 * Shows a service's bean source in a read-only, Java-highlighted editor. On save it checks the
 * editor text with a parser for the bean's language before storing it back on the service.
 */
package com.telsaria.studio.ui.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.source.SourceParser;
import com.telsaria.studio.backend.source.SourceParserFactory;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.serviced.ServicePanel;
import com.vaadin.ui.Panel;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class BeanSourcePanel extends Panel implements ServicePanel {

    private AceEditor editor;
    private App app;
    private SourceParser parser;
    private SourceParserFactory parserFactory;

    public BeanSourcePanel(App app, SourceParserFactory parserFactory) {
        this.app = app;
        this.parserFactory = parserFactory;
        // Java parser until the first load picks one for the service's bean language.
        this.parser = parserFactory.getParser(Language.JAVA);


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
    public void load(Service service) {
        parser = parserFactory.getParser(service.getBeanLanguage());
        // Text is replaced only when it differs, and read-only is lifted just for the write
        // because Vaadin rejects setValue on a read-only field.
        if (!Objects.equals(editor.getValue(), service.getBeanSource())) {
            editor.setReadOnly(false);
            editor.setValue(service.getBeanSource());
            editor.setReadOnly(true);
        }
    }

    @Override
    public boolean save(Service service) {
        // A null editor value is parsed and stored as an empty string.
        String source = Strings.nullToEmpty(editor.getValue());
        // On a parse failure nothing is stored and the panel reports false.
        if (!parser.isValid(source, "source")) {
            Language language = parser.getLanguage();
            app.showError(language + " parse error");
            return false;
        }
        service.setBeanSource(source);
        return true;
    }

    @Override
    public void reset() {

    }

    @Override
    public void focusDefault() {
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            // Puts the cursor at the start of the source after focusing; otherwise the panel
            // itself takes focus.
            editor.setCursorPosition(0);
        } else {
            focus();
        }
    }
}
