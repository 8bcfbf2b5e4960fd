/*
 * Read-only tab that shows a service's bean source and checks that it parses. load picks the
 * parser for the model's language and shows the bean source. validate parses the editor text and,
 * only if it parses, stores it back into the model as the bean source.
 */
package com.telsaria.studio.ui.service.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.parser.SourceParser;
import com.telsaria.studio.backend.parser.SourceParserFactory;
import com.telsaria.studio.common.model.ServiceModel;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.service.ServiceTab;
import com.vaadin.ui.Panel;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class BeanSourcePanel extends Panel implements ServiceTab {

    private AceEditor editor;
    private App app;
    private SourceParser parser;

    private SourceParserFactory factory;

    public BeanSourcePanel(App app, SourceParserFactory factory) {
        this.app = app;
        this.factory = factory;
        // Java parser by default, so validate works even before the first load.
        this.parser = this.factory.getParser(SourceLanguage.JAVA);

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
    public void load(ServiceModel descriptor) {
        parser = factory.getParser(descriptor.getLanguage());

        // The editor is only rewritten when the text differs. Read-only is lifted just for the
        // write, because a read-only Vaadin field rejects setValue.
        if (!Objects.equals(editor.getValue(), descriptor.getBeanSource())) {
            editor.setReadOnly(false);
            editor.setValue(descriptor.getBeanSource());
            editor.setReadOnly(true);
        }
    }

    @Override
    public boolean validate(ServiceModel descriptor) {
        // A null editor value is parsed as empty text.
        String sourceText = Strings.nullToEmpty((String) editor.getValue());

        if (!parser.parse(sourceText, "source")) {
            SourceLanguage language = parser.getLanguage();
            app.showTrayMessage(language + " parse error");
            return false;
        }

        descriptor.setBeanSource(sourceText);

        return true;

    }

    @Override
    public void unload() {
    }

    @Override
    public void refresh() {
        // Focuses the editor with the cursor at the start when it can take input, otherwise the
        // panel.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorPosition(0);
        } else {
            focus();
        }
    }
}
