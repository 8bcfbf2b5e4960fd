/*
 * Shows the current screen's XML in an Ace editor and writes edits back to the screen. activate
 * loads the screen's XML and sets read-only from the screen's controller-editable flag. commit
 * parses the edited text and refuses it if it is malformed. Changed text also updates the
 * processed XML, the saved datasources and the controller.
 */
package com.telsaria.studio.ui.sd.xmleditor;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.sd.ControllerResolver;
import com.telsaria.studio.backend.sd.DatasourceProcessor;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.exception.XmlParseException;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.screendesign.ScreenPart;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class XmlEditorPanel extends Panel implements ScreenPart {
    private AceEditor xmlEditor;
    private App app;
    private DatasourceProcessor xmlProcessor;
    private ControllerResolver controllerSupport;
    private Notifier messageLogger;

    public XmlEditorPanel(App app,
                          DatasourceProcessor xmlProcessor,
                          Notifier messageLogger,
                          ControllerResolver controllerSupport)
    {
        this.app = app;
        this.xmlProcessor = xmlProcessor;
        this.messageLogger = messageLogger;
        this.controllerSupport = controllerSupport;

        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("100%");

        setContent(layout);
        setSizeFull();

        setStyleName("light-bg");

        // Create AceEditor
        xmlEditor = new CodeEditor();
        xmlEditor.setMode(AceMode.xml);
        xmlEditor.setShowGutter(true);
        xmlEditor.setSizeFull();

        layout.addComponent(xmlEditor);
    }

    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        // The editor is reloaded only when its text differs from the screen's XML. Read-only is
        // lifted first so setValue can write, then set from whether the screen's controller is
        // editable.
        if (!Objects.equals(xmlEditor.getValue(), screen.getXml())) {
            xmlEditor.setReadOnly(false);
            xmlEditor.setValue(screen.getXml());
            xmlEditor.setReadOnly(!screen.isControllerEditable());
        }

        // The controller language is applied on every activation, even when the XML is unchanged.
        controllerSupport.setLanguage(screen.getControllerLang());
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void openingFocus() {
        if (xmlEditor != null && xmlEditor.isVisible() && xmlEditor.isEnabled()) {
            xmlEditor.focus();
            xmlEditor.setCursorPosition(0);
        }
    }

    @Override
    public boolean commit(Screen screen) {
        // A null editor value is treated as empty text before validation.
        String xml = Strings.nullToEmpty(xmlEditor.getValue());

        try {
            // On a parse error the screen is left untouched, the error is logged and shown as a
            // notification, and false tells the caller the commit failed.
            XmlParser.validate(xml);
        } catch (XmlParseException ex) {
            messageLogger.log(ex.toString());
            app.showTrayNotification("XML parse error");
            return false;
        }

        // Identical text skips all updates and still reports success.
        if (!Objects.equals(xml, screen.getXml())) {
            // The controller is read before setXml, so updateController receives the controller as
            // it stood under the old XML.
            String previousController = controllerSupport.getController(screen);

            screen.setXml(xml);
            // The processed XML is built from the new XML, and datasources are saved after it, so
            // both follow the committed text.
            screen.setProcessedXml(xmlProcessor.buildProcessedXml(screen));

            xmlProcessor.saveDatasources(screen);

            controllerSupport.updateController(screen, previousController, true);
        }

        return true;
    }
}
