/*
 * Handles the four-option dialog that isClosable builds for a modified screen. Option 0 discards
 * and closes; 1 applies, saves and closes; 2 shows the diff and keeps the page open; 3 only
 * cancels.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.app.OptionResultListener;

import java.util.Map;

class UnsavedChangesCloseListener implements OptionResultListener {
    final Map doNotShow;
    final ScreenDesignPage page;

    UnsavedChangesCloseListener(ScreenDesignPage page, Map doNotShow) {
        this.page = page;
        this.doNotShow = doNotShow;
    }

    @Override
    public void onClose(int option) {
        if (option == 0){
           page.pageManager.closePage(true);
        } else if (option == 1) {
            page.setSavedState(false);
            page.save();
            page.pageManager.closePage(true);
        } else if (option == 2) {
            page.onDiffRequested();
        }

        // Runs for every option, including cancel, so the dialog's do-not-show choices are always
        // stored.
        page.storeDoNotShow(page.eventBus, doNotShow);
    }
}
