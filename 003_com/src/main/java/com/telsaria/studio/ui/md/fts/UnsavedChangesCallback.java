/*
 * Handles the answer to FtsDesignPage's unsaved-changes dialog, whose options are don't save,
 * save, show diff and cancel.
 */
package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.ui.app.OptionsDialog;

import java.util.Map;

class UnsavedChangesCallback implements OptionsDialog.Listener {

    final Map options;

    final FtsDesignPage owner;

    UnsavedChangesCallback(FtsDesignPage owner, Map options) {
        this.owner = owner;
        this.options = options;
    }

    @Override
    public void onClose(int choice) {
        // 0 closes unsaved; 1 applies, commits local changes and closes; 2 opens the diff and
        // keeps the page; 3 does nothing.
        if (choice == 0) {
            owner.pageContainer.closePage(true);
        } else if (choice == 1) {
            owner.apply(false);
            owner.commitLocalChanges();
            owner.pageContainer.closePage(true);
        } else if (choice == 2) {
            owner.showDiff();
        }

        // Runs for every choice, cancel included, so the dialog's flag options are always stored.
        owner.saveAskBeforeClosingValue(owner.eventEngine, options);
    }
}
