/*
 * Reacts to a change of discriminator type by making the discriminator text field required for any
 * non-null type other than STRING. For STRING or null it shows the entity name as the input prompt
 * instead. The field is then revalidated so its error state follows the new rule.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.Property;
import com.vaadin.ui.TextField;

class DiscriminatorChangeListener implements Property.ValueChangeListener {
    final EntityPropertiesPanel owner;

    DiscriminatorChangeListener(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        TextField discriminatorField = (TextField)owner.form.getField("discriminator");

        if (discriminatorField != null) {
            // a non-STRING discriminator type needs an explicit value, otherwise the entity name is suggested
            boolean required = (event.getProperty().getValue() != null
                    && !event.getProperty().getValue().equals(Entity.DiscriminatorType.STRING));
            discriminatorField.setRequired(required);
            discriminatorField.setInputPrompt(required ? null : owner.entity.getName());
            // On success the component error is cleared. If validate throws, the field is only
            // marked dirty so the client repaints it with its current error.
            try {
                discriminatorField.validate();
                discriminatorField.setComponentError(null);
            } catch (Exception e) {
                discriminatorField.markAsDirty();
            }
        }
    }
}
