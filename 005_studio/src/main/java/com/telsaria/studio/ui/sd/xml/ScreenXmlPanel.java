/*
 * Shows a screen's XML in an XML-mode code editor and writes edited text back into the screen
 * model. activate loads the screen's XML into the editor and passes the screen's controller
 * language to the controller parser. commit first checks that the text parses as XML. If the text
 * changed, it stores it, rebuilds the processed XML and attributes from it, and then asks the
 * controller parser to update the controller.
 */
package com.telsaria.studio.ui.sd.xml;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.sd.ScreenControllerParser;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.sd.ScreenDesignPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class ScreenXmlPanel extends Panel implements ScreenDesignPanel {
    private AceEditor aceEditor;

    private App app;
    private ScreenXmlParser screenXmlParser;
    private ScreenControllerParser controllerParser;
    private Console console;

    public ScreenXmlPanel(App app, ScreenXmlParser screenXmlParser, Console console, ScreenControllerParser controllerParser) {
        this.app = app;
        this.screenXmlParser = screenXmlParser;
        this.console = console;
        this.controllerParser = controllerParser;

        VerticalLayout content = new VerticalLayout();
        content.setHeight("100%");
        setContent(content);

        setSizeFull();
        setStyleName("light-bg");

        aceEditor = new CodeEditor();
        aceEditor.setMode(AceMode.xml);
        aceEditor.setShowGutter(true);
        aceEditor.setSizeFull();
        content.addComponent(aceEditor);
    }

    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        // The editor is reloaded only when its text differs from the screen's XML, so an unchanged
        // screen leaves the editor as it is.
        if (!Objects.equals(aceEditor.getValue(), screen.getXml())) {
            // Read-only is lifted before setValue so the text can be loaded even if an earlier
            // activation left the editor read-only; it is then reapplied from
            // isControllerEditable.
            aceEditor.setReadOnly(false);
            aceEditor.setValue(screen.getXml());
            aceEditor.setReadOnly(!screen.isControllerEditable());
        }
        controllerParser.setSourceType(screen.getControllerLang());
    }

    @Override
    public boolean commit(Screen screen) {
        // A null editor value becomes an empty string, so parsing and the comparison below always
        // get a non-null text.
        String value = Strings.nullToEmpty(aceEditor.getValue());

        try {
            // The parse result is discarded; the call only serves as validation, and a failure
            // keeps the screen unchanged.
            StudioXml.parse(value);
        } catch (ParseException e) {
            console.println(e.toString());
            app.showWrapNotification("XML parse error");
            return false;
        }

        if (!Objects.equals(value, screen.getXml())) {
            // The ancestor is read while the screen still holds its previous XML, before setXml
            // replaces it.
            String ancestor = controllerParser.getAncestor(screen);

            screen.setXml(value);
            // Must follow setXml, since inheritance processing and attribute extraction read the
            // screen's new XML.
            screen.setProcessedXml(screenXmlParser.processXmlInheritance(screen));
            screenXmlParser.xmlToAttributes(screen);

            controllerParser.updateController(screen, ancestor, true);
        }
        return true;
    }

    @Override
    public void deactivate() {}

    @Override
    public void openingFocus() {
        if (aceEditor != null && aceEditor.isVisible() && aceEditor.isEnabled()) {
            aceEditor.focus();
            aceEditor.setCursorPosition(0);
        }
    }
}
