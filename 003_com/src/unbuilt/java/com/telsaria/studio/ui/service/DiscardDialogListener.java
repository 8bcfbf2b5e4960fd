package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.app.ChoiceCallback;

class DiscardDialogListener implements ChoiceCallback {
    final ServiceDesignPage page;

    DiscardDialogListener(ServiceDesignPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int option) {
        // Only index 0 discards and closes; Cancel keeps the page open.
        switch (option) {
            case 0:
                page.pageManager.closePage(true);
                break;
        }
    }
}
