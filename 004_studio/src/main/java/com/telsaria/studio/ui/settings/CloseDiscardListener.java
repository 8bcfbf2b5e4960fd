/*
 * Reacts to the choice in the settings page's close dialog: index 0 closes the page container with
 * true, and any other index leaves the page open.
 */
package com.telsaria.studio.ui.settings;

import com.telsaria.studio.ui.app.OptionsDialog;

class CloseDiscardListener implements OptionsDialog.Listener {
    final StudioSettingsPage settingsPage;

    CloseDiscardListener(StudioSettingsPage settingsPage) {
        this.settingsPage = settingsPage;
    }

    @Override
    public void onClose(int option) {
        if (option == 0) {
            settingsPage.pageContainer.closePage(true);
        }
    }
}
