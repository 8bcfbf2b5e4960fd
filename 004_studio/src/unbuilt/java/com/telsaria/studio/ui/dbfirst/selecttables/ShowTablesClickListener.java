/*
 * Loads tables through the schema importer into the panel's grid, keeping only names the project
 * does not already use, then resets selection and sorting.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.telsaria.studio.common.model.TableInfo;
import com.vaadin.ui.Button;

import java.sql.SQLException;
import java.util.List;

class ShowTablesClickListener implements Button.ClickListener {

    final SelectTablesForMappingPanel panel;

    ShowTablesClickListener(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        try {
            List<TableInfo> tables = panel.schemaImporter.loadTables();
            // The rows of an earlier click are replaced, not added to.
            panel.tableContainer.removeAllItems();
            for (TableInfo table : tables) {
                if (panel.isTableNameFree(table.getTable())) {
                    panel.tableContainer.addItem(table);
                }
            }
            // Selections on earlier rows are cleared, and rows are sorted by name.
            panel.grid.getSelectionModel().reset();
            panel.grid.sort("table");
            panel.grid.addStyleName("show-tables-mode");
        } catch (SQLException e) {
            panel.log.error("SQLException", e);
            panel.app.showTrayMessageWithDescription("SQLException", e.getMessage());
        }
    }
}
