package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.vaadin.data.Validator;
import com.vaadin.ui.Button;

class SubmitClickListener implements Button.ClickListener {

    final EntitySettingsWindow owner;

    SubmitClickListener(EntitySettingsWindow owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        try {
            // The window closes only after a successful save. On failure, or after a validation
            // error, it stays open for correction.
            if (owner.saveEntity()) {
                owner.onEntitySaved(owner.entity);
                owner.close();
            }
        } catch (Validator.InvalidValueException e) {
            owner.app.showTrayMessageWithDescription("Validation error", e.getMessage());
        }
    }
}
