/*
 * Edits a ValidatorValue in a dialog through three text controls: a class name, a script reference
 * and script text. editValidator loads the value into the controls. After that, each control
 * change writes all three back and runs inheritance processing when an ancestor model exists. It
 * then restyles the controls by each property's state. The editorInitialized flag separates
 * loading from editing, and commit writes the controls a final time and closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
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

public class ValidatorEditor
        extends AbstractEditor
        implements Property.ValueChangeListener {

    /**
     * Property names under which the validator's settings are stored in the ValidatorValue.
     */
    public static final String ID = "id";
    public static final String CLASS = "class";
    public static final String SCRIPT = "script";
    public static final String TEXT = "text";

    protected static final String FIELD_WIDTH = "300px";

    protected TextField classField;
    protected TextField scriptField;
    protected TextArea scriptArea;

    private ValidatorValue value;

    /**
     * False while editValidator loads the controls, so the change events raised by its setValue
     * calls are ignored; otherwise the first load would write the other controls' stale contents
     * into the value.
     */
    private boolean editorInitialized = false;

    public ValidatorEditor(App app) {
        super(app, "Validator");
        setWidth("450px");
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        GridLayout grid = new GridLayout(2, 3);
        grid.setSpacing(true);

        int row = 0;

        Label classLab = new Label("Class");
        grid.addComponent(classLab, 0, row);
        grid.setComponentAlignment(classLab, Alignment.MIDDLE_RIGHT);
        classField = new TextField();
        classField.setImmediate(true);
        classField.addValueChangeListener(this);
        classField.setWidth(FIELD_WIDTH);
        grid.addComponent(classField, 1, row);

        row++;

        Label scriptLab = new Label("Script reference");
        grid.addComponent(scriptLab, 0, row);
        grid.setComponentAlignment(scriptLab, Alignment.MIDDLE_RIGHT);
        scriptField = new TextField();
        scriptField.setImmediate(true);
        scriptField.addValueChangeListener(this);
        scriptField.setWidth(FIELD_WIDTH);
        grid.addComponent(scriptField, 1, row);

        row++;

        Label scriptAreaLab = new Label("Script text");
        grid.addComponent(scriptAreaLab, 0, row);
        grid.setComponentAlignment(scriptAreaLab, Alignment.MIDDLE_RIGHT);
        scriptArea = new TextArea();
        scriptArea.setImmediate(true);
        scriptArea.addValueChangeListener(this);
        scriptArea.setWidth(FIELD_WIDTH);
        scriptArea.setRows(5);
        grid.addComponent(scriptArea, 1, row);

        contentLayout.addComponent(grid);
        contentLayout.setExpandRatio(grid, 1.0f);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    /**
     * Always returns true; ValidatorPropertyEditor opens the window only on true.
     */
    public boolean editValidator(ValidatorValue value) {
        editorInitialized = false;
        // A null input starts a new ValidatorValue, whose missing properties give empty fields.
        this.value = value != null ? value : new ValidatorValue();

        String propertyValue = (String) this.value.getPropertyValue(CLASS);
        classField.setValue(Strings.nullToEmpty(propertyValue));

        propertyValue = (String) this.value.getPropertyValue(SCRIPT);
        scriptField.setValue(Strings.nullToEmpty(propertyValue));

        propertyValue = (String) this.value.getPropertyValue(TEXT);
        scriptArea.setValue(Strings.nullToEmpty(propertyValue));

        updateStyles();

        editorInitialized = true;
        return true;
    }

    /**
     * Copies all three controls into the value and stores empty text as null, so a cleared control
     * removes the setting; value must already be set by editValidator.
     */
    protected void updateValue() {
        String classVal = classField.getValue();
        String scriptVal = scriptField.getValue();
        String scriptTextVal = scriptArea.getValue();

        value.setPropertyValue(CLASS, Strings.emptyToNull(classVal));
        value.setPropertyValue(SCRIPT, Strings.emptyToNull(scriptVal));
        value.setPropertyValue(TEXT, Strings.emptyToNull(scriptTextVal));
    }

    protected void updateStyles() {
        updateStyle(classField, CLASS);
        updateStyle(scriptField, SCRIPT);
        updateStyle(scriptArea, TEXT);
    }

    /**
     * MODIFIED swaps "inherited" for "modified" and PARENT does the reverse; any other state or an
     * absent property clears the style.
     */
    private void updateStyle(Component component, String propertyName) {
        PropertyValue propValue = value.getProperties().get(propertyName);
        if (propValue != null) {
            switch (propValue.getState()) {
                case MODIFIED: {
                    ComponentHelper.replaceStyleName(component, "inherited", "modified");
                    break;
                }
                case PARENT: {
                    ComponentHelper.replaceStyleName(component, "modified", "inherited");
                    break;
                }
                default: component.setStyleName(null);
            }
        } else {
            component.setStyleName(null);
        }
    }

    @Override
    protected void commit() {
        // Writes the controls once more, without inheritance processing or restyling, before
        // closing.
        updateValue();
        close();
    }

    protected void processInheritance() {
        // Runs only when the value has an ancestor model, starting with an empty visited set.
        if (value.getAncestorModel() != null) {
            InheritanceManager.processValueInheritance(value, value.getAncestorModel(), new HashSet<>());
        }
    }

    public ValidatorValue getValue() {
        return value;
    }


    /**
     * Controls are written first, inheritance is processed on the updated value, and styles are
     * refreshed last so they read the resulting property states.
     */
    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (editorInitialized) {
            updateValue();
            processInheritance();
            updateStyles();
        }
    }
}
