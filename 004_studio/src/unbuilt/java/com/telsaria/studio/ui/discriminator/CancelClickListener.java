package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.vaadin.ui.Button;

class CancelClickListener implements Button.ClickListener {

    final EntitySettingsWindow owner;

    CancelClickListener(EntitySettingsWindow owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Resets the flag so that isSaved reports false after a cancel.
        owner.saved = false;
        owner.close();
    }
}
