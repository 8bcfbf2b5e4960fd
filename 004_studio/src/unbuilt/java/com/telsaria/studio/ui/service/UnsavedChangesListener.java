/*
 * Handles the answer to the unsaved-changes dialog: option 0 closes the page, 1 saves and then
 * closes, 2 shows the diff, and other options leave the page open.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.telsaria.studio.ui.app.OptionResultListener;

import java.util.Map;

class UnsavedChangesListener implements OptionResultListener {
    final Map diffs;
    final ServiceDesignPage page;

    UnsavedChangesListener(ServiceDesignPage page, Map map) {
        this.page = page;
        this.diffs = map;
    }

    @Override
    public void onClose(int option) {
        if (option == 0)
            page.pageManager.closePage(true);
        else if (option == 1) {
            page.setSavedState(false);
            page.save();
            page.pageManager.closePage(true);
        } else if (option == 2)
            page.onDiffRequested();
        // Runs after every option, cancel included, and stores the dialog's states.
        page.storeDoNotShow(page.eventBus, diffs);
    }
}
