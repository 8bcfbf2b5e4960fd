/*
 * Adapts the panel's lookup by table name to a Guava Function, so a collection of names can be
 * mapped to grid rows.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.google.common.base.Function;
import com.telsaria.studio.common.model.MappingEntity;

import javax.annotation.Nullable;

/**
 * Maps a table name to its loaded grid row; used by convertToEntity.
 */
class TableNameToEntityFunction implements Function<String, MappingEntity> {

    final SelectTablesForMappingPanel panel;

    TableNameToEntityFunction(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    @Nullable
    public MappingEntity toMappingEntity(@Nullable String tableName) {
        // A null name yields null without asking the panel.
        return tableName == null ? null : panel.findEntityByTableName(tableName);
    }

    @Nullable
    @Override
    public MappingEntity apply(@Nullable String input) {
        return toMappingEntity(input);
    }
}
