/*
 * Renders every cell of a table column as a full-width text field bound directly to the matching
 * property of the owner's container item, so typing edits the container with no further wiring.
 */
package com.telsaria.studio.ui.attributes;

import com.vaadin.ui.Component;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

public class FieldColumnGenerator implements Table.ColumnGenerator {
    final AttributesEditor owner;

    protected FieldColumnGenerator(AttributesEditor owner) {
        this.owner = owner;
    }

    public Component createField(Table source, Object itemId, Object columnId) {
        TextField field = new TextField();
        field.setWidth("100%");
        field.setPropertyDataSource(owner.container.getItem(itemId).getItemProperty(columnId));
        return field;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        return createField(source, itemId, columnId);
    }
}
