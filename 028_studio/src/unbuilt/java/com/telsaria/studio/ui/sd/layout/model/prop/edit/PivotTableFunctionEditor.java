/*
 * Edits a single pivot table function-valued property in a window that holds one JavaScript code
 * editor; the property name given to the constructor also yields the window caption.
 * `editProperty` shows the window and loads the stored function text. `commit` wraps the editor
 * text in a new `PivotTableFunction` named after the property and sets it on the calling field.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class PivotTableFunctionEditor extends AbstractEditor implements ObjectPropertyHandler {
    private Field field;
    private String property;
    private CodeEditor functionField;

    public PivotTableFunctionEditor(Project project, String property) {
        super(project, getCaption(property));
        this.property = property;
    }

    /**
     * Splits the name at camel-case boundaries, capitalizes the first word and lower-cases the
     * first letter of the rest. Example: "sortersFunction" splits into ["sorters", "Function"] and
     * becomes "Sorters function"; an empty name yields an empty caption.
     */
    public static String getCaption(String property) {
        String[] words = StringUtils.splitByCharacterTypeCamelCase(property);
        String[] captionWords = new String[words.length];

        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (i == 0) {
                captionWords[i] = word.substring(0, 1).toUpperCase() + word.substring(1);
            } else {
                captionWords[i] = word.substring(0, 1).toLowerCase() + word.substring(1);
            }
        }
        return StringUtils.join(captionWords, ' ');
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout buttonsLayout) {
        functionField = new CodeEditor();
        functionField.setMode(AceMode.javascript);
        functionField.setSingleRowMode(false);
        functionField.setShowGutter(false);
        functionField.setHeight(100, Unit.PERCENTAGE);
        functionField.setStyleName("editor-with-focus");
        layout.addComponent(functionField);

        // The buttons go below the editor, and an expand ratio of 1 gives the editor all remaining
        // height.
        layout.addComponent(buttonsLayout);
        layout.setExpandRatio(functionField, 1);
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;

        MainUi.getCurrentMainUi().addWindow(this);
        focus();

        setValue((PivotTableFunction) value);
    }

    private void setValue(PivotTableFunction value) {
        // A null value leaves the editor text as it was.
        if (value != null) {
            functionField.setValue(value.getPropertyValue("function"));
        }
    }

    @Override
    protected void commit() {
        // A new function is built on every commit, even when the text is empty.
        PivotTableFunction model = new PivotTableFunction(property);

        String functionValue = functionField.getValue();
        model.setPropertyValue("function", functionValue);

        if (field != null)
            field.setValue(model);

        close();
    }
}
