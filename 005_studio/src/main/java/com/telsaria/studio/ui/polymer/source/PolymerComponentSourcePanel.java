/*
 * Wraps a code editor in a full-size panel that opens read-only in HTML mode; setSource replaces
 * the text and makes it editable, getSource reads back whatever is in the editor, and setMode
 * switches the syntax mode.
 */
package com.telsaria.studio.ui.polymer.source;

import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class PolymerComponentSourcePanel extends Panel {

    private AceEditor aceEditor;

    public PolymerComponentSourcePanel() {
        VerticalLayout content = new VerticalLayout();
        content.setHeight("100%");
        setContent(content);
        setSizeFull();
        setStyleName("light-bg");

        aceEditor = new CodeEditor();
        aceEditor.setShowGutter(true);
        aceEditor.setSizeFull();
        aceEditor.setMode(AceMode.html);
        // Stays read-only until the first setSource call.
        aceEditor.setReadOnly(true);

        aceEditor.setTabSize(2);
        content.addComponent(aceEditor);
    }

    public void setSource(String source) {
        // A Vaadin field rejects setValue while it is read-only, so the flag is cleared first; the
        // editor then stays editable.
        aceEditor.setReadOnly(false);
        aceEditor.setValue(source);
    }

    public void setMode(AceMode mode) {
        aceEditor.setMode(mode);
    }

    public String getSource() {
        return aceEditor.getValue();
    }
}
