/*
 * Shows a screen descriptor's XML in an Ace code editor as one tab of the screen designer and
 * writes edits back to the descriptor. activate loads the descriptor's XML only when it differs
 * from the editor's text, and makes the editor read-only unless the descriptor's controller is
 * editable. commit first checks that the text parses as XML; on failure it logs the error and
 * shows an error message. When the text has changed, commit stores the text, recomputes the
 * processed XML, updates the processor and passes the previous controller source to the controller
 * manager. openingFocus puts the cursor at the start of a visible, enabled editor.
 */
package com.telsaria.studio.ui.sd.xmleditor;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.sd.ControllerManager;
import com.telsaria.studio.backend.sd.DescriptorProcessor;
import com.telsaria.studio.common.StudioContext;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.exception.XmlParseException;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.sd.DesignerContext;
import com.telsaria.studio.ui.sd.DesignerTab;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class XmlSourceEditor extends Panel implements DesignerTab {

    private AceEditor editor;
    private App app;
    private DescriptorProcessor processor;
    private ControllerManager controller;
    private StudioContext context;

    public XmlSourceEditor(App app, DescriptorProcessor processor, StudioContext context, ControllerManager controller) {

        this.app = app;
        this.processor = processor;
        this.context = context;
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
    public void activate(DesignerContext designerContext, ScreenDescriptor descriptor) {
        // Skipping an identical value leaves the editor's content untouched when nothing has
        // changed.
        if (!Objects.equals(editor.getValue(), descriptor.getXml())) {
            // Read-only must be lifted first, since a read-only Vaadin field rejects setValue.
            editor.setReadOnly(false);
            editor.setValue(descriptor.getXml());
            editor.setReadOnly(!descriptor.isControllerEditable());
        }
        // Runs on every activation, even when the XML text is unchanged.
        controller.setLanguage(descriptor.getControllerLang());
    }

    @Override
    public boolean commit(ScreenDescriptor descriptor) {
        // A null editor value is treated as empty text before parsing.
        String xml = Strings.nullToEmpty(editor.getValue());
        try {
            XmlUtils.parse(xml);
        } catch (XmlParseException ex) {
            context.logError(ex.toString());
            app.showError("XML parse error");
            return false;
        }
        if (!Objects.equals(xml, descriptor.getXml())) {
            // Read before the XML is replaced, so updateController gets the controller source that
            // matched the descriptor's previous state.
            String oldController = controller.getControllerSource(descriptor);
            descriptor.setXml(xml);
            // The processed XML is derived from the new text before processor.update and the
            // controller update run.
            descriptor.setProcessedXml(processor.processXml(descriptor));
            processor.update(descriptor);
            controller.updateController(descriptor, oldController, true);
        }
        return true;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void openingFocus() {
        // Focus is requested only when the editor can receive it; the cursor is then moved to the
        // start of the text.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorPosition(0);
        }
    }
}
