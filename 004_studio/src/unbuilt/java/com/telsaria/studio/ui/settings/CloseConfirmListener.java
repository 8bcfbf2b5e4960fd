/*
 * Handles the unsaved-changes dialog of the settings page: 0 (don't save) closes at once, 1 (save)
 * saves and then closes, and any other index (cancel) does nothing.
 */
package com.telsaria.studio.ui.settings;

import com.telsaria.studio.ui.app.OptionResultListener;

class CloseConfirmListener implements OptionResultListener {
    final StudioSettingsPage settingsPage;

    CloseConfirmListener(StudioSettingsPage settingsPage) {
        this.settingsPage = settingsPage;
    }

    @Override
    public void onClose(int option) {
        if (option == 0) {
            settingsPage.pageManager.closePage(true);
        } else if (option == 1) {
            // Passing false makes saveSettings write the settings without closing the page itself,
            // so the page is closed only once, below.
            settingsPage.setSavedState(false);
            settingsPage.save();
            settingsPage.pageManager.closePage(true);
        }
    }
}
