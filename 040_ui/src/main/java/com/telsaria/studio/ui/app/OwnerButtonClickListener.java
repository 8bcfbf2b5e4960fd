package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.settings.StudioSettingsPage;
import com.vaadin.ui.Button;

/**
 * On click, applies the owning Studio settings page, which stays open.
 */
class OwnerButtonClickListener implements Button.ClickListener {
    final StudioSettingsPage owner;

    OwnerButtonClickListener(StudioSettingsPage owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.apply(false);
    }
}
