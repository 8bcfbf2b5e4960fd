/*
 * Handles the answer to the unsaved-changes dialog of a view design page. Depending on the choice
 * it discards and closes, saves and then closes, or opens a diff. In every case it then stores the
 * ask-before-closing setting from the shared properties map.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.ui.app.CloseCallback;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;

import java.util.Map;

class CloseConfirmListener implements CloseCallback {
    final Map properties;
    final ViewDesignPage page;

    CloseConfirmListener(ViewDesignPage page, Map properties) {
        this.page = page;
        this.properties = properties;
    }

    @Override
    public void onClose(int status) {
        // The status is the chosen button's index in confirmBeforeClose: 0 Discard, 1 Save, 2 Show diff, 3
        // Cancel.
        if (status == 0) {
            page.pageContainer.closePage(true);
        } else if (status == 1) {
            // Save path: the page's edits are applied and the local changes committed, and only
            // then is the page closed.
            page.apply(false);
            page.commitLocalChanges();
            page.pageContainer.closePage(true);
        } else if (status == 2) {
            page.showDiff();
        }
        // Runs for every status, including Cancel (3) and any unlisted value, so the dialog's
        // remembered choice is stored even when the page stays open.
        page.saveAskBeforeClosingValue(page.eventEngine, properties);
    }
}
