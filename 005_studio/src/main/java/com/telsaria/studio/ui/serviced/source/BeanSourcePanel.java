/*
 * A read-only Ace editor panel that shows a service's bean source. activate picks the parser for
 * the bean language and loads the bean source into the editor. commit checks the editor text with
 * that parser and stores it on the service only when it parses.
 */
package com.telsaria.studio.ui.serviced.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ast.SourceParserFactory;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.serviced.ServiceDesignPanel;
import com.vaadin.ui.Panel;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class BeanSourcePanel extends Panel implements ServiceDesignPanel {
    private AceEditor aceEditor;
    private App app;

    private SourceParser sourceParser;
    private SourceParserFactory sourceParserFactory;

    public BeanSourcePanel(App app, SourceParserFactory sourceParserFactory) {
        this.app = app;
        this.sourceParserFactory = sourceParserFactory;
        // The Java parser is used only until the first activate replaces it.
        this.sourceParser = sourceParserFactory.getSourceParser(SourceType.JAVA);

        setStyleName("light-bg");

        aceEditor = new CodeEditor();
        aceEditor.setMode(AceMode.java);
        aceEditor.setShowGutter(true);
        aceEditor.setSizeFull();
        aceEditor.setReadOnly(true);

        setContent(aceEditor);

        setSizeFull();
    }

    @Override
    public void activate(Service service) {
        sourceParser = sourceParserFactory.getSourceParser(service.getBeanLanguage());
        // The editor is read-only, so it is opened briefly to set the new text. The write is
        // skipped when the text is already equal.
        if (!Objects.equals(aceEditor.getValue(), service.getBeanSource())) {
            aceEditor.setReadOnly(false);
            aceEditor.setValue(service.getBeanSource());
            aceEditor.setReadOnly(true);
        }
    }

    @Override
    public boolean commit(Service service) {
        // A null editor value is checked and stored as an empty string.
        String source = Strings.nullToEmpty(aceEditor.getValue());

        // On a parse error nothing is stored and false is returned.
        if (!sourceParser.isValid(source, "source")) {
            SourceType sourceType = sourceParser.getSourceType();
            app.showWrapNotification(sourceType + " parse error");
            return false;
        } else {
            service.setBeanSource(source);
            return true;
        }
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void openingFocus() {
        // The editor is focused, with the cursor at the start, only when it is visible and
        // enabled; otherwise the panel itself takes focus.
        if (aceEditor != null && aceEditor.isVisible() && aceEditor.isEnabled()) {
            aceEditor.focus();
            aceEditor.setCursorPosition(0);
        } else {
            focus();
        }
    }
}
