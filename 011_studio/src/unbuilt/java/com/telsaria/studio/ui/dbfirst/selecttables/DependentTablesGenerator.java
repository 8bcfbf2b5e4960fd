/*
 * Supplies the text for the grid's generated dependentTables column by turning each Entity row's
 * dependent table names into one comma-separated string.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.google.common.base.Joiner;
import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.Item;
import com.vaadin.data.util.PropertyValueGenerator;

import java.util.Collection;

class DependentTablesGenerator extends PropertyValueGenerator<String> {
    final SelectTablesForMappingPanel panel;

    DependentTablesGenerator(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    /**
     * Returns null when the row id is not an Entity and an empty string when it lists no dependent
     * tables. Otherwise it joins the names with a comma and a space and drops nulls, so [orders,
     * null, items] gives "orders, items".
     */
    public String joinDependentTables(Item item, Object itemId, Object propertyId) {
        if (!(itemId instanceof Entity)) {
            return null;
        }

        Entity entity = (Entity) itemId;
        Collection<String> dependentTables = entity.getDependentTables();
        if (dependentTables.isEmpty()) {
            return "";
        }

        return Joiner.on(", ").skipNulls().join(dependentTables);
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public String getValue(Item item, Object itemId, Object propertyId) {
        return joinDependentTables(item, itemId, propertyId);
    }
}
