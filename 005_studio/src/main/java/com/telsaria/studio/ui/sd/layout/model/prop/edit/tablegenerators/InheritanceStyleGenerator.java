/*
 * Supplies CSS style names for table cells based on inheritance state, and as a side effect marks
 * some cell properties read-only. A DsPropertyValue row in PARENT state is styled "inherited" in
 * every column except "_ACTIONS_". Other ValueModel rows are styled per column from the state of
 * the matching property. Rows are read from the table given to the constructor, not from the
 * source argument, and the varargs parameter is never stored.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Table;

public class InheritanceStyleGenerator implements Table.CellStyleGenerator {
    protected Table table;

    public InheritanceStyleGenerator(Table table, String... childValueModels) {
        this.table = table;
    }


    protected InheritanceState getInheritanceState(Object propertyId, ValueModel item) {
        PropertyValue propValue = item.getProperties().get(propertyId);
        if (propValue != null) {
            return propValue.getState();
        }
        return null;
    }

    @Override
    public String getStyle(Table source, Object itemId, Object propertyId) {
        // Vaadin passes a null propertyId when asking for a whole row's style, and rows get no
        // style here.
        if (propertyId != null) {
            // The cast requires "_ITEM_" to exist and to hold a ValueModel or null.
            ValueModel item = (ValueModel) table.getItem(itemId).getItemProperty("_ITEM_").getValue();
            if (item instanceof DsPropertyValue) {
                InheritanceState inheritanceState = item.getInheritanceState();
                if (inheritanceState == InheritanceState.PARENT && !"_ACTIONS_".equals(propertyId)) {
                    return "inherited";
                }
            } else if (item != null) {
                InheritanceState state = getInheritanceState(propertyId, item);
                if (state != null) {
                    switch (state) {
                        case PARENT:
                            // An item without an "id" property gets a read-only cell. An item with
                            // an id keeps the cell editable but is still styled "inherited".
                            if (item.getProperties().get("id") == null) {
                                table.getItem(itemId).getItemProperty(propertyId).setReadOnly(true);
                            }
                            return "inherited";
                        case MODIFIED:
                            // Any other state, such as NEW, falls through to no style.
                            return "modified";
                    }
                } else {
                    // When the column has no state of its own, the "name" property's state decides
                    // instead: a PARENT name on an item without an id locks the cell, but no style
                    // is returned.
                    InheritanceState stateNameProp = getInheritanceState("name", item);
                    if (stateNameProp != null && stateNameProp == InheritanceState.PARENT
                            && item.getProperties().get("id") == null
                            && table.getItem(itemId).getItemProperty(propertyId) != null) {
                        table.getItem(itemId).getItemProperty(propertyId).setReadOnly(true);
                    }
                }
            }
        }
        return null;
    }
}
