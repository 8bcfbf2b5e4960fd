/*
 * Shows a screen's controller source in an Ace code editor and stores it back on commit after the
 * controller language's parser accepts it. activate loads the text, sets read-only from the
 * screen, prepares the resolver and picks the parser, so it must run before commit or createView.
 * A non-editable controller is accepted unchanged.
 */
package com.telsaria.studio.ui.sd.controller;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.lang.ControllerCompiler;
import com.telsaria.studio.backend.lang.LanguageRegistry;
import com.telsaria.studio.backend.sd.ControllerResolver;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.ControllerCodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.screendesign.ScreenPart;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class ControllerEditor extends Panel implements ScreenPart {

    private AceEditor codeEditor;
    /**
     * Null until activate; commit and createView both use it.
     */
    private ControllerCompiler parser;
    private App app;
    private LanguageRegistry parserFactory;
    private ControllerResolver langSupport;

    public ControllerEditor(App app, LanguageRegistry parserFactory, ControllerResolver langSupport) {
        this.app = app;
        this.parserFactory = parserFactory;
        this.langSupport = langSupport;

        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("100%");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");

        codeEditor = new CodeEditor();
        DebugIdHelper.setDebugId(codeEditor, "CONTROLLER_CODE_EDITOR");
        codeEditor.setMode(AceMode.java);
        codeEditor.setShowGutter(true);
        codeEditor.setSizeFull();

        layout.addComponent(codeEditor);
    }

    @Override
    public void activate(ScreenDesignPage controller, Screen screen) {
        // Read-only is cleared first because Vaadin refuses setValue on a read-only field; it is
        // set again once the text is loaded.
        codeEditor.setReadOnly(false);
        // Skips the write when the editor already holds the same text.
        if (!Objects.equals(codeEditor.getValue(), screen.getController()))
            codeEditor.setValue(screen.getController());
        codeEditor.setReadOnly(!screen.isControllerEditable());
        codeEditor.focus();

        // The resolver is prepared for the screen's language before a parser is taken for that
        // language.
        langSupport.prepare(screen.getControllerLang());
        parser = parserFactory.getParser(screen.getControllerLang());
    }

    @Override
    public boolean commit(Screen screen) {
        // Read-only controllers pass without parsing and leave the screen unchanged.
        if (!screen.isControllerEditable())
            return true;
        // Empty editor text arrives as null and is turned into "" before parsing.
        String code = Strings.nullToEmpty((String) codeEditor.getValue());
        if (!parser.validate(code, "controller")) {
            ScriptLanguage lang = parser.getLanguage();
            app.showTrayNotification(lang.getName() + " parse error");
            return false;
        }
        screen.setController(code);
        // Resolve runs after the new code is stored, so it works on the committed text.
        langSupport.resolve(screen);
        return true;
    }

    @Override
    public void openingFocus() {
        if (codeEditor != null && codeEditor.isVisible() && codeEditor.isEnabled()) {
            codeEditor.focus();
            // Puts the cursor at the very start of the source when the editor can take focus.
            codeEditor.setCursorPosition(0);
        }
    }

    @Override
    public void deactivate() {
    }

    /**
     * Gives the navigator the parser chosen in the last activate, so it follows that screen's
     * language.
     */
    public CodeNavigator createView() {
        return new ControllerCodeNavigator(app, parser, codeEditor);
    }

}
