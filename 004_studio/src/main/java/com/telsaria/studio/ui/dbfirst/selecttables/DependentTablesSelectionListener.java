/*
 * Keeps related rows of a multi-select grid in step with the user's choice. When rows are
 * deselected, the rows for their dependent tables are deselected too. When rows are selected, the
 * rows the panel returns for them are selected as well. The panel supplies both lookups and a flag
 * that turns this off.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.event.SelectionEvent;
import com.vaadin.ui.Grid;

import java.util.List;
import java.util.Set;

class DependentTablesSelectionListener implements SelectionEvent.SelectionListener {

    final Grid grid;
    final SelectTablesForMappingPanel panel;

    DependentTablesSelectionListener(SelectTablesForMappingPanel panel, Grid grid) {
        this.panel = panel;
        this.grid = grid;
    }

    // Keeps related tables in the selection together with the table the user picked or dropped
    @Override
    public void select(SelectionEvent event) {
        // While the panel's activating flag is set, selection changes pass through with no related
        // rows touched.
        if (panel.activating) {
            return;
        }

        // Deselected rows are handled before selected ones, so if one event carries both, the
        // later select calls win for any row in both sets.
        Set<Object> removed = event.getRemoved();
        for (Object row : removed) {
            if (!(row instanceof MappingEntity)) {
                continue;
            }
            MappingEntity removedTable = (MappingEntity) row;
            ((Grid.MultiSelectionModel) grid.getSelectionModel())
                    .deselect(panel.convertToEntity(removedTable.getDependentTables()));
        }

        Set<Object> added = event.getAdded();
        for (Object row : added) {
            if (!(row instanceof MappingEntity)) {
                continue;
            }
            MappingEntity addedTable = (MappingEntity) row;
            List<MappingEntity> dependentTables = panel.getImportedEntities(addedTable);
            ((Grid.MultiSelectionModel) grid.getSelectionModel()).select(dependentTables);
        }
    }
}
