package com.telsaria.studio.ui.listener;

import com.telsaria.studio.ui.app.OptionDialogCallback;

/**
 * Handles the commit-error dialog: 0 closes and discards edits, any other result keeps the page
 * open.
 */
class ListenerErrorDialogCallback implements OptionDialogCallback {
    final ListenerDesignPage page;

    ListenerErrorDialogCallback(ListenerDesignPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int result) {
        if (result == 0)
            page.pageManager.closePage(true);
    }
}
