package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

/**
 * On click, calls apply on the owning SettingsDialog.
 */
class OwnerButtonClickListener implements Button.ClickListener {
    final SettingsDialog owner;

    OwnerButtonClickListener(SettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.apply();
    }
}
