package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.ui.Table;

class EntityStyleGenerator implements Table.CellStyleGenerator {
    final MappingPanel panel;

    EntityStyleGenerator(MappingPanel panel) {
        this.panel = panel;
    }


    @Override
    public String getStyle(Table table, Object o, Object o1) {
        final Entity entity = (Entity) o;
        // Errors win over warnings, so a row with both gets the error style; all other rows get
        // "status-DEBUG".
        if (entity.hasErrors()) {
            return "status-ERROR";
        }
        if (entity.hasWarnings()) {
            return "status-WARN";
        }
        return "status-DEBUG";
    }
}
