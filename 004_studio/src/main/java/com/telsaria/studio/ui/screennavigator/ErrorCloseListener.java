/*
 * Handles the dialog shown when a screen page cannot commit on close: option 0 closes the page
 * through its container, and any other option leaves it open.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.app.OptionResultListener;

class ErrorCloseListener implements OptionResultListener {
    final ScreenDesignPage page;

    ErrorCloseListener(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int option) {
        if (option == 0) {
            page.pageContainer.closePage(true);
        }
    }
}
