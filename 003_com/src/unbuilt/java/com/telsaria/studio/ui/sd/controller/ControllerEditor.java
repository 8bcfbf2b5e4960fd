/*
 * Screen-designer part for editing a screen's controller source in an Ace editor. activate loads
 * the controller text, sets read-only from isControllerEditable, passes the controller language to
 * the ScreenController and picks a parser for that language. commit parses the text with that
 * parser and, only on success, stores it on the screen and updates the controller. activate must
 * run before commit or createView, since both use the parser it sets.
 */
package com.telsaria.studio.ui.sd.controller;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.ParserFactory;
import com.telsaria.studio.backend.sd.ScreenController;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.ui.AceCodeNavigator;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.screendesigner.ScreenDesignPage;
import com.telsaria.studio.ui.screendesigner.ScreenPart;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class ControllerEditor extends Panel implements ScreenPart {
    private AceEditor editor;
    private AstParser parser;
    private App app;
    private ParserFactory parserFactory;
    private ScreenController screenSource;

    public ControllerEditor(App app, ParserFactory parserFactory, ScreenController screenSource) {
        this.app = app;
        this.parserFactory = parserFactory;
        this.screenSource = screenSource;

        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("100%");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");

        editor = new CodeEditor();
        TestIds.setComponentId(editor, "CONTROLLER_CODE_EDITOR");
        editor.setMode(AceMode.java);
        editor.setShowGutter(true);
        editor.setSizeFull();
        layout.addComponent(editor);
    }

    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        // Read-only is lifted first so that setValue may change the text; it is restored from the
        // screen afterwards.
        editor.setReadOnly(false);

        // The value is replaced only when it differs, avoiding a needless value change when the
        // text is already current.
        if (!Objects.equals(editor.getValue(), screen.getController())) {
            editor.setValue(screen.getController());
        }
        editor.setReadOnly(!screen.isControllerEditable());
        editor.focus();

        screenSource.setControllerLang(screen.getControllerLang());

        parser = parserFactory.getParser(screen.getControllerLang());
    }

    @Override
    public boolean commit(Screen screen) {
        // A non-editable controller counts as a successful commit, with no parsing or saving.
        if (!screen.isControllerEditable()) {
            return true;
        }
        // A null editor value becomes an empty string, so the parser never receives null.
        String source = Strings.nullToEmpty((String) editor.getValue());
        // On a parse failure the screen keeps its old controller, and the message names the
        // parser's language.
        if (!parser.tryParse(source, "controller")) {
            ScriptLanguage language = parser.getLanguage();
            app.showErrorMessage(language.getName() + " parse error");
            return false;
        }
        screen.setController(source);
        screenSource.updateController(screen);
        return true;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void openingFocus() {
        // Focuses and moves the cursor to the start only when the editor is visible and enabled.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorPosition(0);
        }
    }

    /**
     * The navigator uses the parser picked by the last activate; before any activate that parser
     * is null.
     */
    public NavigationListener createView() {
        return new AceCodeNavigator(app, parser, editor);
    }
}
