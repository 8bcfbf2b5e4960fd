/*
 * Calls the design page's save once the user confirms the rename prompt, passing on whether the
 * page should close afterwards; a declined prompt saves nothing.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.ui.common.CloseCallback;

class SaveOnCloseListener implements CloseCallback {

    final boolean saveOnClose;
    final TransactionListenerDesignPage page;

    SaveOnCloseListener(TransactionListenerDesignPage page, boolean saveOnClose) {
        this.page = page;
        this.saveOnClose = saveOnClose;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed)
            page.save(saveOnClose);
    }

}
