package com.telsaria.studio.ui.dbfirst.selecttables;

import com.google.common.base.Function;
import com.telsaria.studio.common.model.TableInfo;

import javax.annotation.Nullable;

/**
 * Maps a table name to its loaded grid row; used by findTables.
 */
class TableNameToEntityFunction implements Function<String, TableInfo> {

    final SelectTablesForMappingPanel panel;

    TableNameToEntityFunction(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    @Nullable
    public TableInfo toTable(@Nullable String tableName) {
        // A null name gives null without a lookup; unknown names also give null.
        return tableName == null ? null : panel.findTableByName(tableName);
    }

    @Nullable
    @Override
    public TableInfo apply(@Nullable String input) {
        return toTable(input);
    }
}
