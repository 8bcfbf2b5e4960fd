/*
 * The click handler for the update button of the unapplied-scripts dialog. It stops the app
 * server, switches the dialog to its wait view, and then, on the dialog's executor, updates the
 * database, closes the dialog and fires the stored continue callback once.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.ui.ed.UnappliedScriptsDialog;
import com.telsaria.studio.backend.project.AppServerManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.ToolsPanel;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

class UpdateButtonListener implements Button.ClickListener {
    final ToolsPanel scriptApplier;
    final VerticalLayout contentLayout;
    final Messages messages;
    final AppServerManager updater;
    final UnappliedScriptsDialog dialog;

    UpdateButtonListener(UnappliedScriptsDialog dialog,
                         ToolsPanel scriptApplier, VerticalLayout contentLayout,
                         Messages messages, AppServerManager updater) {
        this.dialog = dialog;
        this.scriptApplier = scriptApplier;
        this.contentLayout = contentLayout;
        this.messages = messages;
        this.updater = updater;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The server is stopped and the wait view shown on the calling thread, before the
        // background task is submitted.
        scriptApplier.stopAppServer();
        dialog.showPleaseWait(contentLayout, messages);

        // Update DB in background thread
        dialog.executor.submit(() -> {
            updater.updateDatabase(false);
            dialog.close();

            // The callback may be null, so it is checked before use; clearing it afterwards means
            // a later run cannot fire it a second time.
            if (dialog.callback != null) {
                dialog.callback.onContinue();
            }

            dialog.callback = null;
        });
    }
}
