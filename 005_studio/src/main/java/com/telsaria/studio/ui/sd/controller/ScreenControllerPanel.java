/*
 * Edits a screen's controller source in a full-size Java-mode Ace editor and writes it back to the
 * screen when it parses. The `activate` method loads the screen's controller text and sets the
 * editor's read-only state. It also picks the parser for the controller's language and stores it
 * in `sourceParser`. The `commit` and `getCodeNavigator` methods then use that parser, so
 * `activate` must run before either of them.
 */
package com.telsaria.studio.ui.sd.controller;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ast.SourceParserFactory;
import com.telsaria.studio.backend.sd.ScreenControllerParser;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.SourceCodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.sd.ScreenDesignPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class ScreenControllerPanel extends Panel implements ScreenDesignPanel {

    private AceEditor aceEditor;

    private SourceParser sourceParser;
    private App app;
    private SourceParserFactory parserFactory;
    private ScreenControllerParser controllerParser;

    public ScreenControllerPanel(App app,
                                 SourceParserFactory parserFactory,
                                 ScreenControllerParser controllerParser) {
        this.app = app;
        this.parserFactory = parserFactory;
        this.controllerParser = controllerParser;

        VerticalLayout content = new VerticalLayout();
        content.setHeight("100%");
        setContent(content);
        setSizeFull();
        setStyleName("light-bg");

        aceEditor = new CodeEditor();
        DebugIdHelper.setDebugId(aceEditor, "CONTROLLER_CODE_EDITOR");
        aceEditor.setMode(AceMode.java);
        aceEditor.setShowGutter(true);
        aceEditor.setSizeFull();

        content.addComponent(aceEditor);
    }

    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        aceEditor.setReadOnly(false);
        // The text is replaced only when it differs, so reactivating on the same screen leaves the
        // editor's current content alone.
        if(!Objects.equals(aceEditor.getValue(), screen.getController())) {
            aceEditor.setValue(screen.getController());
        }
        aceEditor.setReadOnly(!screen.isControllerEditable());
        aceEditor.focus();
        controllerParser.setSourceType(screen.getControllerLang());
        // This parser is kept for later `commit` and navigator calls. Another activation with a
        // different language replaces it.
        sourceParser = parserFactory.getSourceParser(screen.getControllerLang());
    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean commit(Screen screen) {
        // A non-editable controller always commits successfully and leaves the screen untouched.
        if (!screen.isControllerEditable()) {
            return true;
        }
        // A null editor value is parsed as an empty string.
        String controllerCode = Strings.nullToEmpty(aceEditor.getValue());
        // On a parse error the user sees the language name in a notification. The screen keeps its
        // old controller, and returning false reports the failed commit.
        if (!sourceParser.isValid(controllerCode, "controller")) {
            SourceType sourceType = sourceParser.getSourceType();
            app.showWrapNotification(sourceType.getName() + " parse error");
            return false;
        }
        screen.setController(controllerCode);
        // The code is stored first, and then the controller parser updates the screen from it.
        controllerParser.updateScreen(screen);
        return true;
    }

    @Override
    public void openingFocus() {
        if (aceEditor != null && aceEditor.isVisible() && aceEditor.isEnabled()) {
            aceEditor.focus();
            aceEditor.setCursorPosition(0);
        }
    }

    /**
     * A new navigator is built on each call, bound to the parser chosen by the last `activate`.
     */
    public CodeNavigator getCodeNavigator() {
        return new SourceCodeNavigator(app, sourceParser, aceEditor);
    }
}
