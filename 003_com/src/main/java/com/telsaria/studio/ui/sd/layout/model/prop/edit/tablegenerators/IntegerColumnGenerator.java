/*
 * Builds a full-width text field for each table cell, bound to that cell's item property, so the
 * integer column is edited in place.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.vaadin.ui.Component;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

public class IntegerColumnGenerator implements Table.ColumnGenerator {
    @Override
    public Component generateCell(Table source, Object itemId, Object columnId) {
        TextField textField = new TextField();
        textField.setWidth("100%");
        // With the next line, a null value shows as an empty box, and clearing the box writes null
        // back to the property.
        textField.setNullRepresentation("");
        textField.setNullSettingAllowed(true);
        textField.setImmediate(true);
        textField.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        return textField;
    }
}
