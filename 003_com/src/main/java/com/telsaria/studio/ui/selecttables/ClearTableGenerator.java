/*
 * Supplies the table-name column of the mapping grid: for a MappingEntity row id it returns that
 * entity's getClearTable() text, and for any other id it returns null; getValue delegates to
 * generate, and getType declares String as PropertyValueGenerator requires.
 */
package com.telsaria.studio.ui.selecttables;

import com.telsaria.studio.ui.dbfirst.selecttables.SelectTablesForMappingPanel;
import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.data.Item;
import com.vaadin.data.util.PropertyValueGenerator;

public class ClearTableGenerator extends PropertyValueGenerator<String> {

    final SelectTablesForMappingPanel panel;

    public ClearTableGenerator(SelectTablesForMappingPanel panel) {
        this.panel = panel;
    }

    /**
     * In a bean container the row id is the bean itself, so itemId is read as the entity, and item
     * and propertyId are ignored.
     */
    public String generate(Item item, Object itemId, Object propertyId) {
        return (itemId instanceof MappingEntity) ? ((MappingEntity) itemId).getClearTable() : null;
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
