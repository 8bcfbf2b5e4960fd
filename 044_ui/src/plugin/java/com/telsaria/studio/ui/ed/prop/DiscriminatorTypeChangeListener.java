/*
 * Listens for discriminator type changes and adjusts the discriminator value field on the panel's
 * form, making it required for non-string types and showing the entity name as a hint otherwise.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.model.Entity.DiscriminatorType;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel.FormFieldFactory;
import com.vaadin.data.Property;
import com.vaadin.ui.TextField;

class DiscriminatorTypeChangeListener implements Property.ValueChangeListener {
    final FormFieldFactory factory;

    DiscriminatorTypeChangeListener(FormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        TextField discriminatorField = (TextField) factory.panel.form.getField("discriminator");
        if (discriminatorField != null) {
            // A null type or STRING leaves the field optional; any other type, such as INTEGER,
            // makes a value mandatory.
            boolean require = event.getProperty().getValue() != null && !event.getProperty().getValue().equals(DiscriminatorType.STRING);
            discriminatorField.setRequired(require);
            // The entity name appears as a greyed hint only while the field is optional; a
            // required field shows no prompt.
            discriminatorField.setInputPrompt(!require ? factory.panel.entity.getName() : null);
            try {
                // Validating right away refreshes the error marker: success clears it, while a
                // failure marks the field dirty so Vaadin repaints it with its error.
                discriminatorField.validate();
                discriminatorField.setComponentError(null);
            } catch (Exception ex) {
                discriminatorField.markAsDirty();
            }
        }
    }
}
