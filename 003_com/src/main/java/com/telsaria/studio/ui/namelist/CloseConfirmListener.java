/*
 * Close callback for a settings page: a status of 0 closes the page through its container, and any
 * other status does nothing.
 */
package com.telsaria.studio.ui.namelist;

import com.telsaria.studio.ui.settings.StudioSettingsPage;

import com.telsaria.studio.ui.app.CloseCallback;

class CloseConfirmListener implements CloseCallback {
    final StudioSettingsPage owner;

    CloseConfirmListener(StudioSettingsPage owner) {
        this.owner = owner;
    }

    @Override
    public void onClose(int status) {
        if (status == 0)
            owner.pageContainer.closePage(true);
    }
}
