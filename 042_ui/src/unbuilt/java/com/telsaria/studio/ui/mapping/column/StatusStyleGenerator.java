/*
 * Gives every cell of a row one style name, chosen by the row's worst condition: status-ERROR for
 * errors, else status-WARN for warnings, else status-DEBUG.
 */
package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.model.DbTable;
import com.vaadin.ui.Table;

class StatusStyleGenerator implements Table.CellStyleGenerator {
    final MappingPanel panel;

    StatusStyleGenerator(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public String getStyle(Table source, Object itemId, Object propertyId) {
        DbTable entity = (DbTable) itemId;
        if (entity.hasErrors()) {
            return "status-ERROR";
        } else if (entity.hasWarnings()) {
            return "status-WARN";
        }
        return "status-DEBUG";
    }
}
