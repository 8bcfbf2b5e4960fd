/*
 * Result handler for the dialog shown when closing a page whose data fails validation: option 0
 * closes the page and discards edits, and any other choice leaves it open.
 */
package com.telsaria.studio.ui.listener;

import com.telsaria.studio.ui.app.OptionsDialog;

class ListenerErrorDialogCallback implements OptionsDialog.Listener {
    final EntityListenerDesignPage page;

    ListenerErrorDialogCallback(EntityListenerDesignPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int result) {
        if (result == 0)
            page.pageContainer.closePage(true);
    }
}
