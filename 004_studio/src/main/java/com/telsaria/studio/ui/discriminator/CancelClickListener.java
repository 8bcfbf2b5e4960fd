package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.vaadin.ui.Button;

public class CancelClickListener implements Button.ClickListener {

    final EntitySettingsWindow owner;

    public CancelClickListener(EntitySettingsWindow owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Resets the flag so that isCommitted reports false after a cancel.
        owner.committed = false;
        owner.close();
    }
}
