/*
 * Closes the design page when the dialog's first option is chosen; any other option leaves the
 * page open.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.ui.app.OptionsDialog;

class DiscardCloseListener implements OptionsDialog.Listener {

    final TransactionListenerDesignPage page;

    DiscardCloseListener(TransactionListenerDesignPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int option) {
        if (option == 0)
            page.pageContainer.closePage(true);
    }

}
