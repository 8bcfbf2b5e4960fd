/*
 * Reacts to a change of the discriminator type by adjusting the form's "discriminator" text field:
 * its required flag, its input prompt and the error it shows after revalidating.
 */
package com.telsaria.studio.ui.entitytree.editor;

import com.telsaria.studio.common.model.DiscriminatorType;
import com.vaadin.data.Property;
import com.vaadin.ui.TextField;

class DiscriminatorChangeListener implements Property.ValueChangeListener {

    final EntityPropertyFieldFactory factory;

    DiscriminatorChangeListener(EntityPropertyFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        TextField discriminatorField = (TextField) factory.presenter.form.getField("discriminator");

        if (discriminatorField != null) {
            // Example: choosing STRING or clearing the type gives skippedRequired false, so the
            // field is optional and shows the entity name as its prompt; any other type makes the
            // field required and removes the prompt.
            boolean isRequired = event.getProperty().getValue() == null || event.getProperty().getValue().equals(DiscriminatorType.STRING);
            boolean skippedRequired = isRequired == false;
            discriminatorField.setRequired(skippedRequired);

            String inputPrompt = skippedRequired ? null : factory.presenter.entity.getName();
            discriminatorField.setInputPrompt(inputPrompt);

            try {
                discriminatorField.validate();
                discriminatorField.setComponentError(null);
            } catch (Exception e) {
                discriminatorField.markAsDirty();
            }
        }
    }
}
