/*
 * Chooses the style name for every cell from the row mapping's health. An error outranks warnings,
 * and a mapping with neither gets the debug style.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.ui.Table;

class StatusStyleGenerator implements Table.CellStyleGenerator {
    final MappingPanel owner;

    StatusStyleGenerator(MappingPanel owner) {
        this.owner = owner;
    }

    public String getStyle(Table table, Object o, Object o1) {
        MappingEntity mappingEntity = (MappingEntity) o;
        if (mappingEntity.hasError()) return "status-ERROR";
        if (mappingEntity.hasWarnings()) return "status-WARN";
        return "status-DEBUG";
    }
}
