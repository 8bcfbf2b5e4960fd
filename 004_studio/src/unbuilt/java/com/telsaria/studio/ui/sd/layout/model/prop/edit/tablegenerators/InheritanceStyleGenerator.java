/*
 * Styles table cells by inheritance state and locks some of them. Each cell's state is read from
 * the PropertyValue that the row's ValueModel holds for that column. Inherited cells get the
 * "inherited" style and modified cells get "modified"; other states get no style. Cells of
 * inherited rows that have no "id" value are made read-only as a side effect of styling.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Table;

public class InheritanceStyleGenerator implements Table.CellStyleGenerator {

    protected Table table;

    public InheritanceStyleGenerator(Table table, String... nonEditableCols) {
        this.table = table;
    }

    protected InheritanceState getInheritanceState(Object propertyId, ValueModel vm) {
        PropertyValue propValue = (PropertyValue)vm.getProperties().get(propertyId);
        return propValue != null ? propValue.getState() : null;
    }

    @Override
    public String getStyle(final Table source, Object itemId, Object columnId) {
        if (columnId != null) {
            // The row's model is read from the stored table, not from the source argument, under
            // the "_ITEM_" property.
            ValueModel itemVm = (ValueModel) table.getItem(itemId).getItemProperty("_ITEM_").getValue();
            if (itemVm != null) {
                InheritanceState state = getInheritanceState(columnId, itemVm);
                if (state != null) {
                    switch (state) {
                        case INHERITED:
                            // An inherited cell is locked only when the row has no "id" value.
                            if (itemVm.getProperties().get("id") == null) table.getItem(itemId).getItemProperty(columnId).setReadOnly(true);
                            return "inherited";
                        case MODIFIED:
                            return "modified";
                    }
                } else {
                    // When the column has no state of its own, the row's "name" state decides: if
                    // the name is inherited and the row has no id, the cell is locked but no style
                    // is returned.
                    InheritanceState nameCellState = getInheritanceState("name", itemVm);
                    if (nameCellState != null && nameCellState == InheritanceState.INHERITED && itemVm.getProperties().get("id") == null) {
                        table.getItem(itemId).getItemProperty(columnId).setReadOnly(true);
                    }
                }
            }
        }

        return null;
    }
}
