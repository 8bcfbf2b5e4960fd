/*
 * Guava Function that turns a table name into the panel's visible MappingEntity whose table
 * matches it, for use with Collections2.transform in toMappingEntities; a null name, or one with
 * no matching row, gives null.
 */
package com.telsaria.studio.ui.selecttables;

import com.telsaria.studio.ui.dbfirst.selecttables.SelectTablesForMappingPanel;
import com.google.common.base.Function;
import com.telsaria.studio.common.model.MappingEntity;

import javax.annotation.Nullable;

class TableToEntityFunction implements Function<String, MappingEntity> {

    final SelectTablesForMappingPanel panel;

    TableToEntityFunction(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    @Nullable
    public MappingEntity toMappingEntity(@Nullable String tableName) {
        return tableName == null ? null : panel.findEntityByTable(tableName);
    }

    @Nullable
    @Override
    public MappingEntity apply(@Nullable String tableName) {
        return toMappingEntity(tableName);
    }

}
