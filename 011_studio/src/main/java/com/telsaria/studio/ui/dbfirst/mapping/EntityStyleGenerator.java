/*
 * Picks one CSS style name for all cells of an entity row in the mapping table: error wins over
 * warning, and anything else gets the default.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.ui.Table;

class EntityStyleGenerator implements Table.CellStyleGenerator {
    final MappingPanel panel;

    EntityStyleGenerator(MappingPanel panel) {
        this.panel = panel;
    }


    @Override
    public String getStyle(Table table, Object itemId, Object propertyId) {
        final MappingEntity entity = (MappingEntity) itemId;
        if (entity.hasStatusError()) {
            return "status-ERROR";
        }
        if (entity.hasStatusWarn()) {
            return "status-WARN";
        }
        return "status-DEBUG";
    }
}
