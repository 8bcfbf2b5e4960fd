/*
 * Builds the dependent-tables column text for a grid row: a MappingEntity id yields its
 * getDependentTables() names joined with ", ", and any other id yields null; getValue delegates
 * here and getType declares String.
 */
package com.telsaria.studio.ui.selecttables;

import com.telsaria.studio.ui.dbfirst.selecttables.SelectTablesForMappingPanel;
import com.google.common.base.Joiner;
import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.data.Item;
import com.vaadin.data.util.PropertyValueGenerator;

import java.util.Collection;

class DependentTablesGenerator extends PropertyValueGenerator<String> {

    final SelectTablesForMappingPanel panel;

    DependentTablesGenerator(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    public String generate(Item item, Object itemId, Object propertyId) {
        if (itemId instanceof MappingEntity) {
            Collection<String> dependent = ((MappingEntity) itemId).getDependentTables();
            // Null names are dropped and an empty list gives "", so entity rows never get null;
            // e.g. [a, null, b] becomes "a, b".
            return dependent.isEmpty() ? "" : Joiner.on(", ").skipNulls().join(dependent);
        }
        return null;
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public String getValue(Item item, Object itemId, Object propertyId) {
        return generate(item, itemId, propertyId);
    }
}
