package com.telsaria.studio.ui.listener;

import com.telsaria.studio.ui.app.OptionDialogCallback;

import java.util.Map;

/**
 * Handles the unsaved-changes dialog; result indexes follow the option order built in
 * isPageEnabled.
 */
class ListenerUnsavedChangesCallback implements OptionDialogCallback {
    final Map pageState;
    final ListenerDesignPage page;

    ListenerUnsavedChangesCallback(ListenerDesignPage page, Map pageState) {
        this.page = page;
        this.pageState = pageState;
    }

    @Override
    public void onClose(int result) {
        if (result == 0) {
            page.pageManager.closePage(true);
        } else if (result == 1) {
            page.afterSave(false);
            page.publishSaveEvent();
            page.pageManager.closePage(true);
        } else if (result == 2) {
            page.onDiff();
        }
        // Runs for every choice, including diff and cancel.
        page.sendAskBeforeClosing(page.eventBus, pageState);
    }
}
