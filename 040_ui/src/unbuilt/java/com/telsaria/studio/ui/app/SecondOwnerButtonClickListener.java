package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

/**
 * On click, calls discard on the owning SettingsDialog.
 */
class SecondOwnerButtonClickListener implements Button.ClickListener {
    final SettingsDialog owner;

    SecondOwnerButtonClickListener(SettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.discard();
    }
}
