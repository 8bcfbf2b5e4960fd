/*
 * Keeps the discriminator text field, found through the factory's panel form, in step with the
 * selected discriminator type.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.common.model.DiscriminatorType;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.ui.TextField;

class DiscriminatorTypeListener implements ValueChangeListener {
    final EntityFieldFactory factory;

    DiscriminatorTypeListener(EntityFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        TextField field = (TextField) factory.panel.form.getField("discriminator");
        if (field != null) {
            // Any type other than STRING makes the field required. A null or STRING type leaves it
            // optional and shows the entity name as the input prompt.
            boolean valid = event.getProperty().getValue() != null && !event.getProperty().getValue().equals(DiscriminatorType.STRING);
            field.setRequired(valid);
            field.setInputPrompt(!valid ? factory.panel.entity.getName() : null);
            try {
                field.validate();
                field.setComponentError(null);
            } catch (Exception e) {
                // When validation fails, the field is only marked dirty so that it is repainted.
                // Its component error is cleared only when validation passes.
                field.markAsDirty();
            }
        }
    }

}
