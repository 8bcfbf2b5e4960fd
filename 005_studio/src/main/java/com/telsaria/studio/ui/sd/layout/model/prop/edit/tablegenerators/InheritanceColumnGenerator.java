/*
 * Template for editable cells: subclasses build the field in createField, and generateCell
 * disables it when the row's "_ITEM_" property holds a DsPropertyValue in PARENT state. A null
 * itemId, a missing "_ITEM_" property or any other value type leaves the field as created.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertyValue;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Table;

public abstract class InheritanceColumnGenerator implements Table.ColumnGenerator {
    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        // The field is created before any checks, so rows with a null id still get one.
        Field field = createField(source, itemId, columnId);
        if (itemId == null) {
            return field;
        }
        Property itemProperty = source.getItem(itemId).getItemProperty("_ITEM_");
        if (itemProperty == null) {
            return field;
        }

        Object value = itemProperty.getValue();
        if (value instanceof DsPropertyValue) {
            InheritanceState inheritanceState = ((DsPropertyValue)value).getInheritanceState();
            // Every state except PARENT, null included, leaves the field enabled.
            field.setEnabled(inheritanceState == null || inheritanceState != InheritanceState.PARENT);
        }

        return field;
    }

    protected abstract Field createField(Table source, Object itemId, Object columnId);
}
