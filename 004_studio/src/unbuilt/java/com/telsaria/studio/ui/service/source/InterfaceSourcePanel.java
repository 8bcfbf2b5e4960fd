/*
 * Read-only tab for a service's interface source, built like the bean source tab but with the
 * editor inside a full-height vertical layout. load switches the parser to the model's language
 * and shows the interface source. validate parses the editor text and stores it as the interface
 * source only when parsing succeeds.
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
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class InterfaceSourcePanel extends Panel implements ServiceTab {

    private AceEditor editor;
    private App app;
    private SourceParser parser;

    private SourceParserFactory factory;

    public InterfaceSourcePanel(App app, SourceParserFactory factory) {
        this.app = app;
        this.factory = factory;
        // Defaults to Java until load supplies the model's language.
        this.parser = this.factory.getParser(SourceLanguage.JAVA);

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
    public void load(ServiceModel descriptor) {
        parser = factory.getParser(descriptor.getLanguage());

        // Setting the value needs read-only lifted for a moment, since a read-only field rejects
        // setValue; equal text skips the write entirely.
        if (!Objects.equals(editor.getValue(), descriptor.getInterfaceSource())) {
            editor.setReadOnly(false);
            editor.setValue(descriptor.getInterfaceSource());
            editor.setReadOnly(true);
        }
    }

    @Override
    public boolean validate(ServiceModel descriptor) {
        // Null editor content counts as empty text.
        String sourceText = Strings.nullToEmpty((String) editor.getValue());
        if (!parser.parse(sourceText, "source")) {
            SourceLanguage language = parser.getLanguage();
            // The tray message is the language's getName followed by parse error, and the model is
            // left unchanged.
            app.showTrayMessage(language.getName() + " parse error");
            return false;
        }

        descriptor.setInterfaceSource(sourceText);

        return true;
    }

    @Override
    public void unload() {
    }

    @Override
    public void refresh() {
        // Editor focus and the cursor reset apply only when the editor is visible and enabled.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorPosition(0);
        } else {
            focus();
        }
    }
}
