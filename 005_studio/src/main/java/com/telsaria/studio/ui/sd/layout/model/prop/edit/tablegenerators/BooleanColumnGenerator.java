/*
 * Renders a boolean column as an immediate-mode checkbox from the studio's own CheckBox class,
 * bound to the row's property for that column.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;

public class BooleanColumnGenerator implements Table.ColumnGenerator {
    @Override
    public Component generateCell(Table source, Object itemId, Object columnId) {
        CheckBox checkBox = new com.telsaria.studio.ui.sd.layout.gui.impl.CheckBox();
        checkBox.setImmediate(true);
        checkBox.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        return checkBox;
    }
}
