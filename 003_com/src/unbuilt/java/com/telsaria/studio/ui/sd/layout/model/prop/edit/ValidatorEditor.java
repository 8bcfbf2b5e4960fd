/*
 * Edits a validator value with three string properties: a class name, a script reference and
 * script text. editValidator loads a given value, or a new empty ValidatorValue, while
 * editorInitialized is false, so the field listener ignores those programmatic changes. Once
 * loading is done, each field change writes all three fields back into the value and resolves
 * inheritance against the ancestor model if there is one. It then restyles each field as inherited
 * or modified from the state of its property. commit writes the fields back once more and closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditorWindow;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.screendesigner.ComponentInheritanceUpdater;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.HashSet;

public class ValidatorEditor extends AbstractEditorWindow implements ValueChangeListener {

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
     * False while editValidator fills the fields, which keeps valueChange from writing half-loaded
     * values back into the model.
     */
    private boolean editorInitialized = false;

    public ValidatorEditor(App app) {
        super(app, "Validator");
        setWidth("450px");
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout layout1) {
        GridLayout gridLayout = new GridLayout(2, 3);
        gridLayout.setSpacing(true);

        int row = 0;
        Label classLabel = new Label("Class");
        gridLayout.addComponent(classLabel, 0, row);
        gridLayout.setComponentAlignment(classLabel, Alignment.MIDDLE_RIGHT);
        classField = new TextField();
        classField.setImmediate(true);
        classField.addValueChangeListener(this);
        classField.setWidth(FIELD_WIDTH);
        gridLayout.addComponent(classField, 1, row);
        row++;

        Label scriptFieldLabel = new Label("Script reference");
        gridLayout.addComponent(scriptFieldLabel, 0, row);
        gridLayout.setComponentAlignment(scriptFieldLabel, Alignment.MIDDLE_RIGHT);
        scriptField = new TextField();
        scriptField.setImmediate(true);
        scriptField.addValueChangeListener(this);
        scriptField.setWidth(FIELD_WIDTH);
        gridLayout.addComponent(scriptField, 1, row);
        row++;

        Label scriptAreaLabel = new Label("Script text");
        gridLayout.addComponent(scriptAreaLabel, 0, row);
        gridLayout.setComponentAlignment(scriptAreaLabel, Alignment.MIDDLE_RIGHT);
        scriptArea = new TextArea();
        scriptArea.setImmediate(true);
        scriptArea.addValueChangeListener(this);
        scriptArea.setWidth(FIELD_WIDTH);
        scriptArea.setRows(5);
        gridLayout.addComponent(scriptArea, 1, row);

        layout.addComponent(gridLayout);
        layout.setExpandRatio(gridLayout, 1);

        super.initContentLayout(layout, layout1);
    }

    /**
     * Missing properties are shown as empty strings. On this path the method always returns true,
     * which ValidatorPropertyEditor checks before opening the window.
     */
    public boolean editValidator(ValidatorValue value) {
        this.editorInitialized = false;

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
     * Empty fields are stored as null, so clearing a field sets its property to null instead of an
     * empty string.
     */
    protected void updateValue() {
        String classVal = classField.getValue();
        String scriptVal = scriptField.getValue();
        String textVal = scriptArea.getValue();

        value.setPropertyValue(CLASS, Strings.emptyToNull(classVal));
        value.setPropertyValue(SCRIPT, Strings.emptyToNull(scriptVal));
        value.setPropertyValue(TEXT, Strings.emptyToNull(textVal));
    }

    protected void updateStyles() {
        updateStyle(classField, CLASS);
        updateStyle(scriptField, SCRIPT);
        updateStyle(scriptArea, TEXT);
    }

    /**
     * A missing property or a state other than PARENT or MODIFIED clears the style. PARENT and
     * MODIFIED pass "modified" and "inherited" to ComponentHelper.replaceStyleName in opposite
     * orders.
     */
    private void updateStyle(Component component, String propertyName) {
        PropertyValue propertyValue = value.getProperties().get(propertyName);
        if (propertyValue == null) {
            component.setStyleName(null);
            return;
        }
        switch (propertyValue.getState()) {
            case PARENT:
                ComponentHelper.replaceStyleName(component, "modified", "inherited");
                break;
            case MODIFIED:
                ComponentHelper.replaceStyleName(component, "inherited", "modified");
                break;
            default:
                component.setStyleName(null);
        }
    }

    @Override
    protected void commit() {
        updateValue();
        close();
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        if (editorInitialized) {
            updateValue();
            processInheritance();
            updateStyles();
        }
    }

    protected void processInheritance() {
        if (value.getAncestorModel() != null) {
            // A new empty set is passed on every call, so nothing carries over between
            // resolutions.
            ComponentInheritanceUpdater.resolveValueInheritance(value, value.getAncestorModel(), new HashSet<>());
        }
    }

    public ValidatorValue getValue() {
        return value;
    }
}
