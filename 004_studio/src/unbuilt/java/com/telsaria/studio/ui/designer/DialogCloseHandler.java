/*
 * Handles the close dialog's button. Index 0 applies pending attribute mappings and closes, 1
 * calls setSavedState(false) and save before closing, and 2 shows the diff. Other indexes do
 * nothing to the page.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.app.OptionResultListener;

import java.util.Map;

class DialogCloseHandler implements OptionResultListener {
    final Map savedState;
    final EntityDesignPage page;

    DialogCloseHandler(EntityDesignPage page, Map savedState) {
        this.page = page;
        this.savedState = savedState;
    }

    @Override
    public void onClose(int buttonIndex) {
        if (buttonIndex == 0) {
            page.applyPendingChanges();
            page.pageManager.closePage(true);
        } else if (buttonIndex == 1) {
            page.setSavedState(false);
            page.save();
            page.pageManager.closePage(true);
        } else if (buttonIndex == 2) {
            page.onDiffRequested();
        }
        // Runs for every button, cancel included, so the dialog's do-not-show choices are stored
        // whatever the answer.
        page.storeDoNotShow(page.eventBus, savedState);
    }
}
