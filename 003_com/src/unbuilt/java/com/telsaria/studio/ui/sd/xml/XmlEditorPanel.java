/*
 * Screen designer part that shows a screen's XML in an Ace code editor with XML highlighting.
 * activate loads the screen's XML and passes the controller language on to the controller. commit
 * checks that the editor text parses; if it does and has changed, it stores, reprocesses and hands
 * the new XML to the controller.
 */
package com.telsaria.studio.ui.sd.xml;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.sd.ScreenController;
import com.telsaria.studio.backend.sd.ScreenProcessor;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.exception.XmlParseException;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.screendesigner.ScreenPart;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;
import com.telsaria.studio.ui.sd.ScreenDesignPage;

public class XmlEditorPanel extends Panel implements ScreenPart {
    private AceEditor editor;
    private App app;
    private ScreenProcessor xmlProcessor;
    private ScreenController controller;
    /**
     * Used only in commit, to log parse errors.
     */
    private ConfigurationStore logger;

    public XmlEditorPanel(App app, ScreenProcessor xmlProcessor, ConfigurationStore logger, ScreenController controller) {
        this.app = app;
        this.xmlProcessor = xmlProcessor;
        this.logger = logger;
        this.controller = controller;

        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("100%");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setMode(AceMode.xml);
        editor.setShowGutter(true);
        editor.setSizeFull();
        layout.addComponent(editor);
    }

    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        // The editor is rewritten only when its text differs from the screen's XML. Read-only is
        // lifted first because Vaadin refuses setValue on a read-only field, then it is restored
        // from whether the controller is editable.
        if (!Objects.equals(editor.getValue(), screen.getXml())) {
            editor.setReadOnly(false);
            editor.setValue(screen.getXml());
            editor.setReadOnly(!screen.isControllerEditable());
        }
        controller.setControllerLang(screen.getControllerLang());
    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean commit(Screen screen) {
        // A null editor value is parsed as an empty string.
        String xml = Strings.nullToEmpty(editor.getValue());
        try {
            // The parse result is discarded; this call only checks validity. On failure the screen
            // is left unchanged and false is returned.
            StudioXml.parse(xml);
        } catch (XmlParseException ex) {
            logger.log(ex.toString());
            app.showError("XML parse error");
            return false;
        }
        if (!Objects.equals(xml, screen.getXml())) {
            // The previous state is captured before setXml so it reflects the old XML. processXml
            // then reads the screen that already holds the new XML.
            String previousState = controller.captureState(screen);
            screen.setXml(xml);
            screen.setProcessedXml(xmlProcessor.processXml(screen));
            xmlProcessor.update(screen);
            controller.applyChanges(screen, previousState, true);
        }
        return true;
    }

    @Override
    public void openingFocus() {
        // Focuses only a visible, enabled editor and moves the cursor to the start of the text.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorPosition(0);
        }
    }
}
