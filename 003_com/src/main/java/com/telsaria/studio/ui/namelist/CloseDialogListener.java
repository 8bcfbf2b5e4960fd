package com.telsaria.studio.ui.namelist;

import com.telsaria.studio.ui.app.CloseCallback;
import com.telsaria.studio.ui.settings.StudioSettingsPage;

class CloseDialogListener implements CloseCallback {
    final StudioSettingsPage page;

    CloseDialogListener(StudioSettingsPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int dialogResult) {
        if (dialogResult == 0) {
            page.pageContainer.closePage(true);
        } else if (dialogResult == 1) {
            page.apply(false);
            page.commitLocalChanges();
            page.pageContainer.closePage(true);
        }
    }
}
