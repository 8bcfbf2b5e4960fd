/*
 * Provides a dialog that edits a validator's class, script reference and script text through three
 * immediate inputs bound to a ValidatorValue. editValidator loads the value into the inputs while
 * the editorInitialized flag is lowered, so the listener ignores those loads. Afterwards each user
 * edit writes all three inputs back, reapplies inheritance when an ancestor model exists, and
 * restyles the inputs by property state. commit writes the inputs once more and closes the window.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.HashSet;

public class ValidatorEditor extends AbstractEditor implements Property.ValueChangeListener {
    public static final String ID = "id";
    public static final String CLASS = "class";
    public static final String SCRIPT = "script";
    public static final String TEXT = "text";

    protected static final String FIELD_WIDTH = "300px";

    protected TextField classField;
    protected TextField scriptField;
    protected TextArea scriptArea;

    private ValidatorValue value;
    private boolean editorInitialized = false;

    public ValidatorEditor(Project project) {
        super(project, "Validator");
        setWidth("450px");
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsPanel) {
        // Two columns (label, input) by three rows; the row counter places each label and input
        // pair.
        GridLayout gridLayout = new GridLayout(2, 3);
        gridLayout.setSpacing(true);

        int row = 0;

        Label classLabel = new Label("Class");
        gridLayout.addComponent(classLabel, 0, row);
        gridLayout.setComponentAlignment(classLabel, Alignment.MIDDLE_RIGHT);
        classField = new TextField();
        // Immediate mode sends each change to the server right away, so valueChange runs on every
        // edit rather than waiting for another request.
        classField.setImmediate(true);
        classField.addValueChangeListener(this);
        classField.setWidth(FIELD_WIDTH);
        gridLayout.addComponent(classField, 1, row);

        row++;
        Label scriptReferenceLabel = new Label("Script reference");

        gridLayout.addComponent(scriptReferenceLabel, 0, row);
        gridLayout.setComponentAlignment(scriptReferenceLabel, Alignment.MIDDLE_RIGHT);
        scriptField = new TextField();
        scriptField.setImmediate(true);
        scriptField.addValueChangeListener(this);
        scriptField.setWidth(FIELD_WIDTH);
        gridLayout.addComponent(scriptField, 1, row);

        row++;
        Label scriptTextLabel = new Label("Script text");

        gridLayout.addComponent(scriptTextLabel, 0, row);
        gridLayout.setComponentAlignment(scriptTextLabel, Alignment.MIDDLE_RIGHT);
        scriptArea = new TextArea();
        scriptArea.setImmediate(true);
        scriptArea.addValueChangeListener(this);
        scriptArea.setWidth(FIELD_WIDTH);
        scriptArea.setRows(5);
        gridLayout.addComponent(scriptArea, 1, row);

        contentLayout.addComponent(gridLayout);
        // An expand ratio of 1 gives the grid the spare vertical space of the content layout.
        contentLayout.setExpandRatio(gridLayout, 1);

        super.initContentLayout(contentLayout, buttonsPanel);
    }

    /**
     * Edit validator
     *
     * @param validatorValue value
     * @return true if validator editor has been initialized correctly
     */
    public boolean editValidator(ValidatorValue validatorValue) {
        // The flag is lowered first so the three setValue calls below do not reach updateValue
        // with half-loaded state, such as the new class next to the previous validator's script
        // text.
        editorInitialized = false;

        // A null input starts a new ValidatorValue.
        this.value = validatorValue != null ? validatorValue : new ValidatorValue();
        // nullToEmpty shows an absent property as an empty input; the casts assume each stored
        // property is a String.
        classField.setValue(Strings.nullToEmpty((String) value.getPropertyValue(CLASS)));
        scriptField.setValue(Strings.nullToEmpty((String) value.getPropertyValue(SCRIPT)));
        scriptArea.setValue(Strings.nullToEmpty((String) value.getPropertyValue(TEXT)));

        updateStyles();
        editorInitialized = true;

        // Every path returns true, including a null input.
        return true;
    }

    /**
     * Update value after manual changes in UI
     */
    protected void updateValue() {
        String classVal = classField.getValue();
        String scriptVal = scriptField.getValue();
        String textVal = scriptArea.getValue();

        // emptyToNull mirrors the nullToEmpty used when loading, so a cleared input stores null
        // rather than "".
        value.setPropertyValue(CLASS, Strings.emptyToNull(classVal));
        value.setPropertyValue(SCRIPT, Strings.emptyToNull(scriptVal));
        value.setPropertyValue(TEXT, Strings.emptyToNull(textVal));
    }

    /**
     * Update styles of properties fields
     */
    protected void updateStyles() {
        updateStyle(classField, CLASS);
        updateStyle(scriptField, SCRIPT);
        updateStyle(scriptArea, TEXT);
    }

    /**
     * Update styles of specified field
     *
     * @param field component
     * @param name  property name
     */
    private void updateStyle(Component field, String name) {
        // A property with no entry gets its style cleared, the same as an unrecognised state.
        PropertyValue property = value.getProperties().get(name);

        if (property != null) {
            // MODIFIED swaps the inherited style for modified and PARENT does the reverse; any
            // other state removes all style names.
            switch (property.getState()) {
                case MODIFIED:
                    ComponentHelper.replaceStyleName(field, "inherited", "modified");
                    break;
                case PARENT:
                    ComponentHelper.replaceStyleName(field, "modified", "inherited");
                    break;
                default:
                    field.setStyleName(null);
                    break;
            }
        } else {
            field.setStyleName(null);
        }
    }

    @Override
    protected void commit() {
        // Writes the inputs back a final time without rerunning inheritance or restyling, since
        // the window closes next.
        updateValue();
        close();
    }

    protected void processInheritance() {
        // Runs only when an ancestor model is set; otherwise the value keeps exactly what the
        // inputs wrote.
        if (value.getAncestorModel() != null) {
            InheritanceManager.processValueInheritance(value, value.getAncestorModel(), new HashSet<>());
        }
    }

    public ValidatorValue getValue() {
        return value;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The order matters: updateValue stores the typed text first, processInheritance may then
        // change property states, and updateStyles shows the resulting states.
        if (editorInitialized) {
            updateValue();
            processInheritance();
            updateStyles();
        }
    }
}
