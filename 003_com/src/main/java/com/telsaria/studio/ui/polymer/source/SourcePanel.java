/*
 * Shows a Polymer component's source as HTML-highlighted text in a full-size Ace editor with a
 * gutter and two-space tabs; callers push text with setSource and read it back with getSource.
 */
package com.telsaria.studio.ui.polymer.source;

import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

/**
 * Panel for highlighted code of selected Polymer component
 */
public class SourcePanel extends Panel {
    private AceEditor editor;

    public SourcePanel() {
        VerticalLayout content = new VerticalLayout();
        content.setHeight("100%");
        setContent(content);

        setSizeFull();
        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setShowGutter(true);
        editor.setSizeFull();
        editor.setMode(AceMode.html);
        editor.setReadOnly(true);
        editor.setTabSize(2);

        content.addComponent(editor);
    }

    public void setSource(String source) {
        //editor is read-only
        editor.setReadOnly(false);
        editor.setValue(source);
    }

    public String getSource() {
        return editor.getValue();
    }
}
