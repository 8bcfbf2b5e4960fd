/*
 * Provides a dialog for one validator value with three text inputs: class, script reference and
 * script text. `editValidator` loads a value, or a fresh one, into the fields. After loading,
 * every field change copies the fields back into the value, reapplies inheritance from the
 * ancestor model and restyles the fields as modified or inherited. `commit` copies the fields once
 * more and closes, and callers read the result through `getValue`.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractDialog;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.screennavigator.InheritanceManager;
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

public class ValidatorEditor extends AbstractDialog implements Property.ValueChangeListener {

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
     * False while `editValidator` fills the fields, so the value-change listener does not write
     * half-loaded data back.
     */
    private boolean editorInitialized = false;

    public ValidatorEditor(App app) {
        super(app, "Validator");

        setWidth("450px");
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonLayout) {

        // Two columns for label and input, and three rows, one per validator attribute.
        GridLayout gridLayout = new GridLayout(2, 3);
        gridLayout.setSpacing(true);
        int row = 0;

        // class
        Label classLbl = new Label("Class");
        gridLayout.addComponent(classLbl, 0, row);
        gridLayout.setComponentAlignment(classLbl, Alignment.MIDDLE_RIGHT);

        classField = new TextField();
        classField.setImmediate(true);
        // The dialog itself listens to all three inputs, and `valueChange` handles each of them
        // the same way.
        classField.addValueChangeListener(this);
        classField.setWidth(FIELD_WIDTH);
        gridLayout.addComponent(classField, 1, row);
        row++;

        // script
        Label scriptTextLbl = new Label("Script reference");
        gridLayout.addComponent(scriptTextLbl, 0, row);
        gridLayout.setComponentAlignment(scriptTextLbl, Alignment.MIDDLE_RIGHT);

        scriptField = new TextField();
        scriptField.setImmediate(true);
        scriptField.addValueChangeListener(this);
        scriptField.setWidth(FIELD_WIDTH);
        gridLayout.addComponent(scriptField, 1, row);
        row++;

        // text
        Label textLbl = new Label("Script text");
        gridLayout.addComponent(textLbl, 0, row);
        gridLayout.setComponentAlignment(textLbl, Alignment.MIDDLE_RIGHT);

        scriptArea = new TextArea();
        scriptArea.setImmediate(true);
        scriptArea.addValueChangeListener(this);
        scriptArea.setWidth(FIELD_WIDTH);
        scriptArea.setRows(5);
        gridLayout.addComponent(scriptArea, 1, row);

        contentLayout.addComponent(gridLayout);
        contentLayout.setExpandRatio(gridLayout, 1);

        super.initContentLayout(contentLayout, buttonLayout);
    }

    /**
     * Loads the attributes of the given value, turning null into "". A null value starts a new
     * `ValidatorValue` with empty fields. The flag brackets the `setValue` calls so the listener
     * ignores them. The method always returns true.
     */
    public boolean editValidator(ValidatorValue value) {
        editorInitialized = false;

        if (value != null) {
            this.value = value;

            classField.setValue(Strings.nullToEmpty((String) value.getPropertyValue(CLASS)));
            scriptField.setValue(Strings.nullToEmpty((String) value.getPropertyValue(SCRIPT)));
            scriptArea.setValue(Strings.nullToEmpty((String) value.getPropertyValue(TEXT)));
        } else {
            this.value = new ValidatorValue();
            classField.setValue("");
            scriptField.setValue("");
            scriptArea.setValue("");
        }

        updateStyles();

        editorInitialized = true;
        return true;
    }

    /**
     * Copies all three fields into the value, turning "" into null. Example: clearing the class
     * field sets the class property to null rather than "".
     */
    protected void updateValue() {
        String validatorClass = (String) classField.getValue();
        String validatorScript = (String) scriptField.getValue();
        String validatorText = (String) scriptArea.getValue();

        value.setPropertyValue(CLASS,
                Strings.emptyToNull(validatorClass));
        value.setPropertyValue(SCRIPT,
                Strings.emptyToNull(validatorScript));
        value.setPropertyValue(TEXT,
                Strings.emptyToNull(validatorText));
    }

    protected void updateStyles() {
        updateStyle(classField, CLASS);
        updateStyle(scriptField, SCRIPT);
        updateStyle(scriptArea, TEXT);
    }

    /**
     * Swaps between the "inherited" and "modified" style names according to the property's state.
     * Any other state, or a missing property, clears the style.
     */
    private void updateStyle(Component field, String property) {
        PropertyValue val = (PropertyValue) value.getProperties().get(property);
        if (val != null) {
            switch (val.getState()) {
                case MODIFIED:
                    ComponentHelper.replaceStyleName(field, "inherited", "modified");
                    break;
                case INHERITED:
                    ComponentHelper.replaceStyleName(field, "modified", "inherited");
                    break;
                default:
                    field.setStyleName(null);
            }
        } else {
            field.setStyleName(null);
        }
    }

    @Override
    protected void commit() {
        updateValue();

        close();
    }

    /**
     * Runs only when the value has an ancestor model. Each run starts with a new, empty set.
     */
    protected void processInheritance() {
        if (value.getAncestorModel() != null) {
            InheritanceManager.inherit(value, value.getAncestorModel(), new HashSet<>());
        }
    }

    public ValidatorValue getValue() {
        return value;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (editorInitialized) {
            updateValue();

            processInheritance();

            updateStyles();
        }
    }

}
