/*
 * Renders a boolean cell as the studio's own CheckBox subclass bound to the cell's property, in
 * immediate mode so a toggle reaches the property at once.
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
