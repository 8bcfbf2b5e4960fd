/*
 * Adapts the panel's name lookup to a Guava Function, so a collection of table names can be mapped
 * to the grid's Entity rows.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.google.common.base.Function;
import com.telsaria.studio.common.model.Entity;

import javax.annotation.Nullable;

class TableLookupFunction implements Function<String, Entity> {
    final SelectTablesForMappingPanel panel;

    TableLookupFunction(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    /**
     * A null name yields null without any search, and an unknown name also yields null.
     */
    @Nullable
    public Entity lookupTable(@Nullable String table) {
        if (table == null) {
            return null;
        }

        return panel.findTable(table);
    }

    @Nullable
    @Override
    public Entity apply(@Nullable String input) {
        return lookupTable(input);
    }
}
