/*
 * Reacts to a change of discriminator type by making the discriminator text field required unless
 * the type is null or NONE. It then revalidates the field so its error state follows the new rule,
 * reaching the form and entity through the field factory's presenter.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.common.model.DiscriminatorType;
import com.vaadin.data.Property;
import com.vaadin.ui.TextField;

class DiscriminatorValueListener implements Property.ValueChangeListener {

    final EntityFieldFactory factory;

    DiscriminatorValueListener(EntityFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        TextField field = (TextField) factory.presenter.form.getField("discriminator");
        if (field != null) {
            boolean notRequired = event.getProperty().getValue() == null
                    || event.getProperty().getValue().equals(DiscriminatorType.NONE);
            field.setRequired(!notRequired);
            // When no discriminator is needed, the entity name is shown as the prompt.
            field.setInputPrompt(notRequired ? factory.presenter.entity.getName() : null);
            // validate throws when the current value breaks the new rule. Clearing the error on
            // success removes a stale marker, and markAsDirty on failure makes the field repaint.
            try {
                field.validate();
                field.setComponentError(null);
            } catch (Exception e) {
                field.markAsDirty();
            }
        }
    }
}
