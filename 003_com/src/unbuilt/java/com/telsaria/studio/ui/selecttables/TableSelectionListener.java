/*
 * Keeps dependent rows in step with the user's choices in the table grid: deselecting a row also
 * deselects the rows named in its dependent-table list, and selecting a row also selects every
 * visible row that lists it as a dependent. Nothing happens while the panel's selectionSilenced
 * flag is set.
 */
package com.telsaria.studio.ui.selecttables;

import com.telsaria.studio.ui.dbfirst.selecttables.SelectTablesForMappingPanel;
import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.event.SelectionEvent;
import com.vaadin.event.SelectionEvent.SelectionListener;
import com.vaadin.ui.Grid;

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
        if (panel.selectionSilenced)
            return;

        // Removals are handled before additions; the nested select and deselect calls can fire
        // this listener again for the rows they change.
        for (Object object : event.getRemoved()) {
            if (!(object instanceof MappingEntity))
                continue;

            MappingEntity me = (MappingEntity) object;
            ((Grid.MultiSelectionModel) grid.getSelectionModel()).deselect(
                    panel.toMappingEntities(me.getDependentTables()));
        }

        for (Object object : event.getAdded()) {
            if (!(object instanceof MappingEntity))
                continue;

            MappingEntity me = (MappingEntity) object;
            List<MappingEntity> dependentEntities = panel.findDependentEntities(me);
            ((Grid.MultiSelectionModel) grid.getSelectionModel()).select(dependentEntities);
        }
    }
}
