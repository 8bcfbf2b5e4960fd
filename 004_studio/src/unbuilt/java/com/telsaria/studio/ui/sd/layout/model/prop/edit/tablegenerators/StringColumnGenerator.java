/*
 * Edits a cell as a full-width text field bound to the cell's property.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.vaadin.ui.Component;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

public class StringColumnGenerator implements Table.ColumnGenerator {
    @Override
    public Component generateCell(Table source, Object itemId, Object columnId) {
        TextField textField = new TextField();
        textField.setWidth("100%");
        // Immediate mode sends each change to the server without waiting for another event.
        textField.setImmediate(true);
        textField.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        return textField;
    }
}
