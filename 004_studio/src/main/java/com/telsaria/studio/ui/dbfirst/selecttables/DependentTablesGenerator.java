package com.telsaria.studio.ui.dbfirst.selecttables;

import com.google.common.base.Joiner;
import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.data.Item;
import com.vaadin.data.util.PropertyValueGenerator;

import java.util.Collection;

/**
 * Supplies the dependentTables column as one string built from each row's list.
 */
class DependentTablesGenerator extends PropertyValueGenerator<String> {

    final SelectTablesForMappingPanel panel;

    DependentTablesGenerator(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    /**
     * Joins the names with ", " and drops nulls: ["A", null, "B"] gives "A, B". An empty list
     * gives "", and ids that are not MappingEntity give null.
     */
    public String formatDependentTables(Item item, Object itemId, Object propertyId) {
        if (itemId instanceof MappingEntity) {
            Collection<String> dependentTables = ((MappingEntity) itemId).getDependentTables();
            if (dependentTables.isEmpty()) {
                return "";
            }
            return Joiner.on(", ").skipNulls().join(dependentTables);
        } else {
            return null;
        }
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public String getValue(Item item, Object itemId, Object propertyId) {
        return formatDependentTables(item, itemId, propertyId);
    }
}
