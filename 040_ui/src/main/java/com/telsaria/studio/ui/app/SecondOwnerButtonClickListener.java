package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.settings.StudioSettingsPage;
import com.vaadin.ui.Button;

/**
 * On click, discards the owning Studio settings page: it closes without applying.
 */
class SecondOwnerButtonClickListener implements Button.ClickListener {
    final StudioSettingsPage owner;

    SecondOwnerButtonClickListener(StudioSettingsPage owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.pageContainer.closePage(true);
    }
}
