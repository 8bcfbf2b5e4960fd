/*
 * Closes the design page through its page container, passing true, but only when the dialog
 * reports close option 0; any other option leaves the page open.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.ui.app.CloseCallback;

class ConfirmCloseListener implements CloseCallback {
    final ViewDesignPage designPage;

    ConfirmCloseListener(ViewDesignPage designPage) {
        this.designPage = designPage;
    }

    @Override
    public void onClose(int closeOption) {
        if (closeOption == 0) {
            designPage.getPageContainer().closePage(true);
        }
    }
}
