/*
 * Handles the show-tables button. It shows a non-cancelable progress dialog, loads the table list
 * on the panel's single-thread executor, and then replaces the grid contents on the UI thread
 * through UI.access. The progress dialog is stopped and closed in a finally block, so it goes away
 * whether the load succeeds or throws.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.app.ProgressDialog;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import java.sql.SQLException;
import java.util.List;

class ShowTablesClickListener implements Button.ClickListener {
    final SelectTablesForMappingPanel panel;

    ShowTablesClickListener(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        ProgressDialog progressDialog = panel.app.showConfirmDialog("", (ConfirmListener) null);
        progressDialog.setCancelable(false);
        progressDialog.start();
        // The UI is captured on the request thread so the background task can hand its work back
        // to it.
        UI ui = event.getButton().getUI();

        panel.executor.submit(() -> {
            try {
                List<Entity> items = panel.tableService.loadTables();
                ui.access(() -> {
                    // The container is cleared before the loaded rows are added.
                    // Only names passing isTableAvailable are added.
                    panel.tableContainer.removeAllItems();
                    for (Entity item : items) {
                        if (panel.isTableAvailable(item.getTable())) {
                            panel.tableContainer.addItem(item);
                        }
                    }

                    // Selection is reset because the old rows are gone, and the select-all button
                    // returns to its select state to match the empty selection.
                    panel.tableGrid.getSelectionModel().reset();
                    panel.tableGrid.sort("table");
                    panel.tableGrid.addStyleName("show-tables-mode");
                    panel.updateSelectAllButton(true);
                });
            } catch (SQLException e) {
                panel.log.error("SQLException", e);
                panel.app.showTrayNotificationWithDescription("SQLException", e.getMessage());
            } finally {
                ui.access(() -> {
                    progressDialog.stop();
                    progressDialog.close();
                });
            }

        });
    }
}
