package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.ui.app.OptionCloseCallback;

import java.util.Map;

/**
 * Option indexes follow the button order in isPageEnabled: 0 don't save, 1 save, 2 show diff, 3
 * cancel.
 */
class ModifiedCloseListener implements OptionCloseCallback {

    final Map changes;
    final TransactionListenerDesignPage page;

    ModifiedCloseListener(TransactionListenerDesignPage page, Map changes) {
        this.page = page;
        this.changes = changes;
    }

    @Override
    public void onClose(int option) {
        if (option == 0) {
            page.pageManager.a(true);
        } else if (option == 1) {
            page.afterSave(false);
            page.publishSaveEvent();
            page.pageManager.a(true);
        } else if (option == 2) {
            page.onDiff();
        }
        // Runs for every option, including cancel.
        page.sendAskBeforeClosing(page.eventBus, changes);
    }

}
