/*
 * Opens a modal commit dialog on click, only when the save checker's confirmSaved(true) returns
 * true; a false result leaves the UI unchanged.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class OpenDialogClickListener implements Button.ClickListener {

    final ServerController panel;

    OpenDialogClickListener(ServerController panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (!panel.saveChecker.confirmSaved(true))
            return;
        CommitDialog commitDialog = new CommitDialog(panel.ui);
        commitDialog.setModal(true);
        panel.ui.addWindow(commitDialog);
    }
}
