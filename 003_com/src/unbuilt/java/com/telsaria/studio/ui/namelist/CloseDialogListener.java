package com.telsaria.studio.ui.namelist;

import com.telsaria.studio.ui.app.CloseCallback;

class CloseDialogListener implements CloseCallback {
    final StudioSettingsPage page;

    CloseDialogListener(StudioSettingsPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int dialogResult) {
        if (dialogResult == 0) {
            page.pageManager.closePage(true);
        } else if (dialogResult == 1) {
            page.afterSave(false);
            page.publishSaveEvent();
            page.pageManager.closePage(true);
        }
    }
}
