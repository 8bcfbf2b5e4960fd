/*
 * Picks a CSS style for an entity row from its status: errors win over warnings, and an entity
 * with neither gets the DEBUG style. The column id is ignored, so all cells of a row share one
 * style.
 */
package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.ui.Table;

class RowStyleGenerator implements Table.CellStyleGenerator {
    final MappingPanel panel;

    RowStyleGenerator(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public String getStyle(Table source, Object itemId, Object propertyId) {
        Entity entity = (Entity) itemId;

        if (entity.hasErrors())
            return "status-ERROR";
        if (entity.hasWarnings())
            return "status-WARN";
        return "status-DEBUG";
    }
}
