/*
 * Chooses a CSS style for each table cell from the inheritance state of the row's _ITEM_ value,
 * and as a side effect marks some inherited cells read-only. DsPropertyValue rows are styled by
 * their own state. Other ValueModel rows are styled by the state of the PropertyValue stored under
 * the column's id in their property map. Items are always read from the table given to the
 * constructor.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Table;

public class InheritanceStyleGenerator implements Table.CellStyleGenerator {
    protected Table table;

    public InheritanceStyleGenerator(Table table, String... propNames) {
        this.table = table;
    }

    @Override
    public String getStyle(Table table, Object itemId, Object propertyId) {
        // A null propertyId is the row-level style call, which gets no style here.
        if (propertyId != null) {
            ValueModel valueModel = (ValueModel) this.table.getItem(itemId).getItemProperty("_ITEM_").getValue();

            if (valueModel instanceof DsPropertyValue) {
                // The actions column keeps its normal look even on inherited rows.
                if (valueModel.getInheritanceState() == InheritanceState.PARENT && !"_ACTIONS_".equals(propertyId))
                    return "inherited";
            } else if (valueModel != null) {
                InheritanceState state = getInheritanceState(propertyId, valueModel);

                if (state != null) {
                    switch (state) {
                        // An inherited property is locked only while the row's property map has no
                        // id entry, but it is styled as inherited either way.
                        case PARENT:
                            if (valueModel.getProperties().get("id") == null)
                                this.table.getItem(itemId).getItemProperty(propertyId).setReadOnly(true);
                            return "inherited";
                        case MODIFIED:
                            return "modified";
                    }
                } else {
                    // When this column has no state, the row's name property decides instead: if
                    // name is inherited and the row has no id entry, the cell is locked but gets
                    // no style.
                    state = getInheritanceState("name", valueModel);
                    if (state != null) {
                        if (state == InheritanceState.PARENT
                                && valueModel.getProperties().get("id") == null
                                && this.table.getItem(itemId).getItemProperty(propertyId) != null)
                        this.table.getItem(itemId).getItemProperty(propertyId).setReadOnly(true);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the state of the PropertyValue under the given key, or null when there is none; the
     * cast fails if the map holds another type.
     */
    protected InheritanceState getInheritanceState(Object property, ValueModel vm) {
        PropertyValue pv = (PropertyValue) vm.getProperties().get(property);
        if (pv != null) {
            return pv.getState();
        }

        return null;
    }
}
