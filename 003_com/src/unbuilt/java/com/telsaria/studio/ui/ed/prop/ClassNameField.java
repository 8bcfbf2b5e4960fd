/*
 * Composite form field that shows the entity class name in a wrapped field, made read-only, beside
 * a 65-pixel Edit button whose clicks go to EditClickListener. The value, read-only state,
 * validators, value listeners, required flag, width and caption are forwarded to the wrapped field
 * instead of being kept by the outer field. initContent returns the horizontal layout holding both
 * components.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;

// Read-only class name field with an "Edit" button next to it
class ReferencePackageField extends CustomField<String> {
    private HorizontalLayout layout = new HorizontalLayout();
    private Field<String> wrappedField;
    final EntityPropertiesPanel owner;

    ReferencePackageField(EntityPropertiesPanel owner, Field field) {
        this.owner = owner;
        wrappedField = field;

        layout.setWidth("100%");
        layout.setSpacing(true);

        Button button = new StudioButton("Edit");
        button.setWidth(65, Sizeable.Unit.PIXELS);
        button.addClickListener(new EditClickListener(this, owner));

        // The value is set before the field is made read-only, because a read-only Vaadin field
        // rejects setValue.
        wrappedField.setValue(owner.entity.getClassName());
        wrappedField.setReadOnly(true);
        layout.addComponent(wrappedField);
        layout.addComponent(button);
        // Expand ratio 1 gives the wrapped field the whole width left over after the fixed-width
        // button.
        layout.setExpandRatio(wrappedField, 1);
        layout.setComponentAlignment(button, Alignment.BOTTOM_RIGHT);
    }

    @Override
    public boolean isReadOnly() {
        return wrappedField.isReadOnly();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        wrappedField.setReadOnly(readOnly);
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public void addValidator(Validator validator) {
        wrappedField.addValidator(validator);
    }

    @Override
    public void addValueChangeListener(Property.ValueChangeListener listener) {
        wrappedField.addValueChangeListener(listener);
    }

    @Override
    public void setRequired(boolean required) {
        wrappedField.setRequired(required);
    }

    @Override
    public void setWidth(String width) {
        // Width is applied to the inner field only; the outer layout keeps its 100% width.
        wrappedField.setWidth(width);
    }

    @Override
    public void setCaption(String caption) {
        wrappedField.setCaption(caption);
    }

    public void setFieldValue(String newValue) {
        wrappedField.setValue(newValue);
    }

    @Override
    protected Component initContent() {
        return layout;
    }

    @Override
    public void setValue(Object newValue) {
        // The value is cast to String, so passing any other type throws ClassCastException.
        setFieldValue((String) newValue);
    }
}
