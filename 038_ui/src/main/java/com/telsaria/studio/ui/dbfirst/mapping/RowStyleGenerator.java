/*
 * Gives every cell of a row the same style, based on its mapping's state. A mapping with an error
 * gets status-ERROR, otherwise a warning gets status-WARN, and anything else gets status-DEBUG, so
 * errors win over warnings.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.ui.Table;

class RowStyleGenerator implements Table.CellStyleGenerator {
    final MappingPanel panel;

    RowStyleGenerator(MappingPanel mappingPanel) {
        this.panel = mappingPanel;
    }

    @Override
    public String getStyle(Table source, Object itemId, Object propertyId) {
        MappingEntity mapping = (MappingEntity) itemId;
        if (mapping.hasStatusError())
            return "status-ERROR";
        else if (mapping.hasStatusWarn())
            return "status-WARN";
        else
            return "status-DEBUG";
    }
}
