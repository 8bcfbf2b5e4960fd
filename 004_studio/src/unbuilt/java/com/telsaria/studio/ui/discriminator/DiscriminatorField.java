/*
 * Custom field that shows the entity's class name in a read-only text field beside a fixed-width
 * Edit button. Clicking the button publishes a request to edit the entity class. The overridden
 * Field methods for read-only state, validators, listeners, required flag, width, caption and
 * setValue forward to the wrapped text field, so configuration lands on it rather than on this
 * wrapper. initContent hands back the layout prepared in the constructor.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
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

class DiscriminatorField extends CustomField<String> {
    final EntityPropertiesPanel panel;
    private Field<String> wrappedField;
    private HorizontalLayout layout = new HorizontalLayout();

    DiscriminatorField(EntityPropertiesPanel panel, Field textField) {
        super();
        this.panel = panel;

        wrappedField = textField;

        layout.setWidth("100%");
        layout.setSpacing(true);

        Button button = new StudioButton("Edit");
        button.setWidth(65, Sizeable.Unit.PIXELS);
        button.addClickListener(new OpenEditorClickListener(this, panel));

        // The value is written before read-only is switched on, because Vaadin rejects setValue on
        // a read-only field.
        wrappedField.setValue(panel.entity.getClassName());
        textField.setReadOnly(true);

        layout.addComponent(textField);
        layout.addComponent(button);
        // Expand ratio 1 gives the text field all the width the 65-pixel button leaves.
        layout.setExpandRatio(textField, 1);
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
    public void setWidth(String w) {
        wrappedField.setWidth(w);
    }

    @Override
    public void setCaption(String c) {
        wrappedField.setCaption(c);
    }

    public void setText(String text) {
        wrappedField.setValue(text);
    }

    @Override
    protected Component initContent() {
        return layout;
    }

    /**
     * Writes through setText into the wrapped field, which stays read-only after construction
     * until setReadOnly(false) is called.
     */
    @Override
    public void setValue(String newFieldValue) {
        setText(newFieldValue);
    }
}
