/*
 * Picks a style name for each cell of a property table whose rows carry their ValueModel in the
 * "_ITEM_" item property, marking values taken from a parent as "inherited" and overridden ones as
 * "modified". While styling it may also make a cell read-only, so style generation changes the
 * table's item properties.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Property;
import com.vaadin.ui.Table;

/**
 * Cell style generator for property panel
 *
 */
public class InheritanceStyleGenerator implements Table.CellStyleGenerator {

    protected Table table;

    public InheritanceStyleGenerator(Table table, String... hiddenColumns) {
        this.table = table;

    }

    /**
     * Looks up the model property keyed by the column id; returns null when the model has no such
     * property.
     */
    protected InheritanceState getInheritanceState(Object property, ValueModel valueModel) {
        PropertyValue propertyValue = valueModel.getProperties().get(property);
        return propertyValue != null ? propertyValue.getState() : null;
    }

    @Override
    public String getStyle(Table source, Object itemId, Object propertyId) {
        if (propertyId != null) {
            // Reads the row's model from the table passed to the constructor rather than from
            // source; the cast expects "_ITEM_" to hold a ValueModel.
            ValueModel valueModel = (ValueModel) table.getItem(itemId).getItemProperty("_ITEM_").getValue();

            if (valueModel instanceof DsPropertyValue) {
                // A data-source row whose whole model is inherited is styled on every column
                // except "_ACTIONS_".
                if (valueModel.getInheritanceState() == InheritanceState.PARENT
                        && !"_ACTIONS_".equals(propertyId))
                    return "inherited";
            } else if (valueModel != null) {
                InheritanceState inheritanceState = getInheritanceState(propertyId, valueModel);
                if (inheritanceState != null) {
                    switch (inheritanceState) {
                        case PARENT:
                            // An inherited value is locked only when the model has no id property;
                            // the style is "inherited" either way.
                            if (valueModel.getProperties().get("id") == null) {
                                Property itemProperty = table.getItem(itemId).getItemProperty(propertyId);
                                itemProperty.setReadOnly(true);
                            }
                            return "inherited";
                        case MODIFIED:
                            return "modified";
                    }
                } else {
                    // A column with no matching property takes its lock decision from the row's
                    // "name" property: PARENT with no id makes the cell read-only, but no style is
                    // returned.
                    inheritanceState = getInheritanceState("name", valueModel);

                    if (inheritanceState != null
                            && inheritanceState == InheritanceState.PARENT
                            && valueModel.getProperties().get("id") == null) {
                        Property itemProperty = table.getItem(itemId).getItemProperty(propertyId);
                        if (itemProperty != null) {
                            itemProperty.setReadOnly(true);
                        }
                    }
                }
            }
        }
        // Null means the default style, which also covers other states and a null propertyId.
        return null;
    }
}
