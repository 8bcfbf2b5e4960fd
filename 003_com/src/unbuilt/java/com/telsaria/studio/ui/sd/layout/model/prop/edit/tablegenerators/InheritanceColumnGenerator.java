/*
 * Template for editable cells: a subclass builds the field in createField, and generateCell then
 * disables it when the row's _ITEM_ value is a DsPropertyValue inherited from a parent.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertyValue;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Table;

public abstract class InheritanceColumnGenerator implements Table.ColumnGenerator {
    @Override
    public  Object generateCell(Table source, Object itemId, Object columnId) {
        Field field = createField(source, itemId, columnId);

        // A null item id, a missing _ITEM_ property or any other value type leaves the field as
        // created.
        if (itemId == null) return field;
        Property propValue = source.getItem(itemId).getItemProperty("_ITEM_");
        if (propValue == null) return field;
        Object h = propValue.getValue();

        if (h instanceof DsPropertyValue) {
            InheritanceState inheritanceState = ((DsPropertyValue) h).getInheritanceState();
            // Only PARENT disables the field; a null state or any other state keeps it editable.
            field.setEnabled(inheritanceState == null || !(inheritanceState == InheritanceState.PARENT));
        }

        return field;
    }

    protected abstract Field createField(Table source, Object itemId, Object columnId);
}
