/*
 * Handles the close dialog for a page with unsaved edits. It maps the chosen option index to an
 * action, then stores the dialog's "ask before closing" state, which the page passed in as
 * pageState.
 */
package com.telsaria.studio.ui.listener;

import com.telsaria.studio.ui.app.OptionsDialog;

import java.util.Map;

class ListenerUnsavedChangesCallback implements OptionsDialog.Listener {
    final Map pageState;
    final EntityListenerDesignPage page;

    ListenerUnsavedChangesCallback(EntityListenerDesignPage page, Map pageState) {
        this.page = page;
        this.pageState = pageState;
    }

    @Override
    public void onClose(int result) {
        // Index 0 is "Don't save", 1 is "Save", 2 is "Show diff" and 3 is "Cancel", in the order
        // the options were built; 3 or any other value does nothing.
        if (result == 0) {
            page.pageContainer.closePage(true);
        } else if (result == 1) {
            // Save runs apply, commits local changes, then closes, so the page closes only after
            // both steps.
            page.apply(false);
            page.commitLocalChanges();
            page.pageContainer.closePage(true);
        } else if (result == 2) {
            page.showDiff();
        }
        // Runs for every result, Cancel included, so the checkbox choice in pageState is kept
        // however the dialog ends.
        page.saveAskBeforeClosingValue(page.eventEngine, pageState);
    }
}
