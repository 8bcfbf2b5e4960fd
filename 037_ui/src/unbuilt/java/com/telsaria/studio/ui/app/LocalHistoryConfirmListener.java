/*
 * Confirm handler for a revision comment. It creates a local-history revision of the selected item
 * with the entered text and returns true. A comment starting with "Revert ", or a failure, shows
 * an error and returns false.
 */
package com.telsaria.studio.ui.app;

class LocalHistoryConfirmListener implements ConfirmListener {

    final ServerController panel;

    LocalHistoryConfirmListener(ServerController panel) {
        this.panel = panel;
    }

    @Override
    public boolean onConfirm(String text) {
        try {
            // messages starting with "Revert " are not accepted as revision comments
            if (text != null && text.startsWith("Revert ")) {
                panel.ui.showError(panel.messages.getMessage("LocalHistory.errorCommitMsg"));
                return false;
            } else {
                // A null text is passed to createRevision as is; any exception it throws is shown
                // with its message and yields false.
                panel.localHistory.createRevision(panel.selectedItem, text, true);
                return true;
            }

        } catch (Exception e) {
            panel.ui.showError(panel.messages.getMessage("LocalHistory.couldNotCreateRevision"),
                    e.getMessage());
            return false;
        }
    }
}
