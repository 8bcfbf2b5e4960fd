/*
 * Edits the HTML template contents of a property in a window that holds a single multi-line code
 * editor set to HTML mode. editProperty stores the target field, opens the window and loads the
 * existing "templateContents" text. commit wraps the editor text in a new HtmlBoxTemplateContent,
 * writes it to the field and closes the window.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditorWindow;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.HtmlBoxTemplateContent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import org.vaadin.aceeditor.AceMode;

public class HtmlBoxTemplateContentEditor extends AbstractEditorWindow implements ObjectPropertyHandler {
    private Field field;
    private CodeEditor contentField;

    public HtmlBoxTemplateContentEditor(App app) {
        super(app, "Template contents");
        setHeight(500f, Sizeable.Unit.PIXELS);
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout bottomPanel) {
        contentField = new CodeEditor();
        contentField.setMode(AceMode.html);
        contentField.setSingleRowMode(false);
        contentField.setShowGutter(false);
        // The editor fills its full height and has an expand ratio of 1, so it takes all the
        // window height that the bottom panel does not use.
        contentField.setHeight(100, Sizeable.Unit.PERCENTAGE);
        contentField.setStyleName("editor-with-focus");
        layout.addComponent(contentField);
        layout.addComponent(bottomPanel);
        layout.setExpandRatio(contentField, 1);
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);
        focus();
        setValue((HtmlBoxTemplateContent) value);
    }

    private void setValue(HtmlBoxTemplateContent value) {
        // A null value leaves the editor text unchanged, which can be text from an earlier edit,
        // because this instance's editor is not cleared here.
        if (value != null) {
            contentField.setValue((String) value.getPropertyValue("templateContents"));
        }
    }

    @Override
    protected void commit() {
        // A new value object is created on every commit, even when the text is empty, rather than
        // changing the one that was passed in.
        HtmlBoxTemplateContent value = new HtmlBoxTemplateContent();
        value.setPropertyValue("templateContents", contentField.getValue());
        if (field != null) {
            field.setValue(value);
        }
        close();
    }
}
