/*
 * Button handler for the database-update choice of the unapplied-scripts dialog. A click stops the
 * running project, replaces the dialog content with a wait message and submits the database update
 * to the dialog's executor, so the click handler returns at once. When the update returns, the
 * dialog is closed and its listener notified through the app's synchronous access. The listener is
 * then cleared so it fires only once.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ToolsPanel;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;
import com.telsaria.studio.ui.ed.UnappliedScriptsDialog;

public class UpdateDbClickListener implements Button.ClickListener {
    final ToolsPanel processor;
    final VerticalLayout layout;
    final Messages messages;
    final ProjectControl dbUpdater;
    final App app;
    final UnappliedScriptsDialog dialog;

    public UpdateDbClickListener(UnappliedScriptsDialog dialog, ToolsPanel processor, VerticalLayout layout, Messages messages, ProjectControl dbUpdater, App app) {
        this.dialog = dialog;
        this.processor = processor;
        this.layout = layout;
        this.messages = messages;
        this.dbUpdater = dbUpdater;
        this.app = app;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        processor.stopProject();
        dialog.showWaitLabel(layout, messages);
        dialog.executor.submit(() -> {
            dbUpdater.updateDatabase(false);
            // This block is reached only after updateDatabase returns normally. Component changes
            // made from the executor thread go through app.accessSynchronously because Vaadin
            // components must be changed while the UI session lock is held.
            app.accessSynchronously(() -> {
                dialog.close();
                if (dialog.listener != null)
                    dialog.listener.onUpdate();
                dialog.listener = null;
            });
        });
    }
}
