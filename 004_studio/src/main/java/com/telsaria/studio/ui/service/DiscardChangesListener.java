/*
 * Option listener for a close dialog: choosing option 0 closes the page through its page
 * container, and any other option leaves the page open.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.telsaria.studio.ui.app.OptionResultListener;

class DiscardChangesListener implements OptionResultListener {
    final ServiceDesignPage page;

    DiscardChangesListener(ServiceDesignPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int option) {
        if (option == 0)
            page.pageContainer.closePage(true);
    }
}
