/*
 * Edits a single pivot-table function as JavaScript in a code editor that fills the window above
 * its buttons. editProperty remembers the calling field, opens the window and loads the value's
 * "function" text. commit wraps the editor text in a new PivotTableFunction named after the edited
 * property, sets it on the field and closes the window. getCaption turns a camel-case property
 * name into the window title, and PivotTableInclusionsEditor also uses it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditorWindow;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class PivotTableFunctionEditor extends AbstractEditorWindow implements ObjectPropertyHandler {

    private Field field;
    private String property;

    private CodeEditor functionField;

    public PivotTableFunctionEditor(String property, App app) {
        super(app, getCaption(property));
        this.property = property;
    }

    /**
     * Splits on case changes, capitalises the first word and lower-cases the first letter of the
     * rest. For example, "rowOrderFunction" becomes ["row", "Order", "Function"] and then "Row
     * order function". An empty name gives "".
     */
    public static String getCaption(String property) {
        String[] words = StringUtils.splitByCharacterTypeCamelCase(property);
        String[] lowerCaseWords = new String[words.length];
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (i == 0) {
                lowerCaseWords[i] = word.substring(0, 1).toUpperCase() + word.substring(1);
            } else {
                lowerCaseWords[i] = word.substring(0, 1).toLowerCase() + word.substring(1);
            }
        }
        return StringUtils.join(lowerCaseWords, ' ');
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttons) {
        functionField = new CodeEditor();
        functionField.setMode(AceMode.javascript);
        functionField.setSingleRowMode(false);
        functionField.setShowGutter(false);
        functionField.setHeight(100, Sizeable.Unit.PERCENTAGE);
        functionField.setStyleName("editor-with-focus");

        contentLayout.addComponent(functionField);
        contentLayout.addComponent(buttons);
        // The expand ratio gives the editor all height the buttons do not take, which its 100%
        // height needs.
        contentLayout.setExpandRatio(functionField, 1);
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);
        focus();
        setValue((PivotTableFunction) value);
    }

    private void setValue(PivotTableFunction function) {
        // A null value leaves whatever text the editor already holds.
        if (function != null) {
            functionField.setValue(function.getPropertyValue("function"));
        }
    }

    @Override
    protected void commit() {
        // A new object is built on every commit, named after the edited property, so the incoming
        // value object is never modified.
        PivotTableFunction function = new PivotTableFunction(property);
        function.setPropertyValue("function", functionField.getValue());

        if (field != null)
            field.setValue(function);

        close();
    }

}
