/*
 * Keeps related rows of the multi-select grid selected together. Deselecting a table deselects the
 * tables it lists as dependent, and selecting a table selects every row that lists it as
 * dependent. Each select or deselect issued here can raise a further selection event, so the rule
 * can spread along chains of tables.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.event.SelectionEvent;
import com.vaadin.event.SelectionEvent.SelectionListener;
import com.vaadin.ui.Grid;

import java.util.Collection;
import java.util.List;

class TableSelectionListener implements SelectionListener {
    final Grid grid;
    final SelectTablesForMappingPanel panel;

    TableSelectionListener(SelectTablesForMappingPanel panel, Grid grid) {
        this.panel = panel;
        this.grid = grid;
    }

    @Override
    public void select(SelectionEvent event) {
        // While the panel's flag is set, changes pass through with no cascade.
        if (panel.suppressSelectionEvents) {
            return;
        }

        for (Object removed : event.getRemoved()) {
            if (!(removed instanceof Entity)) {
                continue;
            }

            Entity removedTable = (Entity) removed;

            Collection<Entity> dependentTables = panel.toTables(removedTable.getDependentTables());
            ((Grid.MultiSelectionModel) grid.getSelectionModel()).deselect(dependentTables);
        }

        for (Object added : event.getAdded()) {
            if (!(added instanceof Entity)) {
                continue;
            }

            Entity addedTable = (Entity) added;

            // For example, if orders lists customers, selecting customers also selects orders.
            List<Entity> dependentTables = panel.findDependentTables(addedTable);
            ((Grid.MultiSelectionModel) grid.getSelectionModel()).select(dependentTables);
        }
    }
}
