/*
 * Handles the submit button by committing the owning window and, only on success, running its ok
 * action with the entity and closing it.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.vaadin.data.Validator;
import com.vaadin.ui.Button;

public class SubmitClickListener implements Button.ClickListener {

    final EntitySettingsWindow owner;

    public SubmitClickListener(EntitySettingsWindow owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        try {
            if (owner.commit()) {
                owner.okAction(owner.entity);
                owner.close();
            }
        } catch (Validator.InvalidValueException e) {
            // The window stays open on a validation failure so the user can correct the fields.
            owner.app.showWrapNotification("Validation error", e.getMessage());
        }
    }
}
