/*
 * Supplies a full-width, immediate text field bound to the cell's property;
 * InheritanceColumnGenerator decides whether it is enabled.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.vaadin.ui.Field;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

public class StringColumnGenerator extends InheritanceColumnGenerator {
    @Override
    protected Field createField(Table source, Object itemId, Object columnId) {
        TextField textField = new TextField();
        textField.setWidth("100%");
        textField.setImmediate(true);
        textField.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        return textField;
    }
}
