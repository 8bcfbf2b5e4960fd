package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.app.ChoiceCallback;

import java.util.Map;

class SaveDialogListener implements ChoiceCallback {
    final Map options;
    final ServiceDesignPage page;

    SaveDialogListener(ServiceDesignPage page, Map options) {
        this.page = page;
        this.options = options;
    }

    @Override
    public void onClose(int option) {
        // Indices follow the button order set in isPageEnabled; Cancel, index 3, takes no action.
        switch (option) {
            case 0:
                page.pageManager.closePage(true);
                break;
            case 1:
                page.afterSave(false);
                page.publishSaveEvent();
                page.pageManager.closePage(true);
                break;
            case 2:
                page.onDiff();
                break;
        }

        // Runs for every choice, including Cancel.
        page.sendAskBeforeClosing(page.eventBus, options);
    }
}
