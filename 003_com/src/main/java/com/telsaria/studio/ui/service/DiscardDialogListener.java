/*
 * Handles the discard-or-cancel dialog: option 0 closes the page's container, and any other
 * option, such as cancel, leaves the page open.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.serviced.ServiceDesignPage;

public class DiscardDialogListener implements OptionsDialog.Listener {
    final ServiceDesignPage page;

    public DiscardDialogListener(ServiceDesignPage page) {
        this.page = page;
    }

    @Override
    public void onClose(int option) {
        switch (option) {
            case 0:
                page.pageContainer.closePage(true);
                break;
        }
    }
}
