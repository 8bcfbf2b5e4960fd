/*
 * Edits a single JavaScript function property in a window that holds one code editor. The window
 * caption comes from the property name through getCaption. editProperty shows the stored function
 * text, and commit wraps the editor's current text in a new PivotTableFunction named after the
 * property, then sets it on the caller's field.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class PivotTableFunctionEditor extends AbstractEditor implements ObjectPropertyHandler {

    private Field field;
    private String property;
    private CodeEditor functionField;

    public PivotTableFunctionEditor(String property, App app) {
        super(app, getCaption(property));
        this.property = property;
    }

    /**
     * Splits the camel-case name and capitalizes only the first word, e.g. "sortByValue" ->
     * ["sort", "By", "Value"] -> "Sort by value".
     */
    public static String getCaption(String property) {
        String[] splitted = StringUtils.splitByCharacterTypeCamelCase(property);
        String[] modified = new String[splitted.length];
        for (int i = 0; i < splitted.length; i++) {
            String s = splitted[i];
            if (i == 0) {
                modified[i] = s.substring(0, 1).toUpperCase() + s.substring(1);
            } else {
                modified[i] = s.substring(0, 1).toLowerCase() + s.substring(1);
            }
        }
        return StringUtils.join(modified, ' ');
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        functionField = new CodeEditor();
        functionField.setMode(AceMode.javascript);
        functionField.setSingleRowMode(false);
        functionField.setShowGutter(false);
        functionField.setHeight(100f, Sizeable.Unit.PERCENTAGE);
        functionField.setStyleName("editor-with-focus");

        contentLayout.addComponent(functionField);
        // The bottom layout is added after the editor, and only the editor gets an expand ratio,
        // so the bottom layout keeps its own height below it.
        contentLayout.addComponent(bottomLayout);
        contentLayout.setExpandRatio(functionField, 1f);
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);
        focus();
        setValue((PivotTableFunction) value);
    }

    private void setValue(PivotTableFunction function) {
        if (function != null) {
            // A null function leaves the editor's current text unchanged.
            functionField.setValue(function.getPropertyValue("function"));
        }
    }

    @Override
    protected void commit() {
        // A new function is built on every commit, even when the text is empty, and it always
        // carries the property name given to the constructor.
        PivotTableFunction function = new PivotTableFunction(property);
        function.setPropertyValue("function", functionField.getValue());
        if (field != null) {
            field.setValue(function);
        }
        close();
    }
}
