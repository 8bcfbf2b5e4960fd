/*
 * Builds the type cell for each parameter row as a full-width combo box bound to that row's item
 * property, offering the editor's supported class names as suggestions that can be filtered by
 * substring.
 */
package com.telsaria.studio.ui.ed.restquery;

import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Table;

public class TypeColumnGenerator implements Table.ColumnGenerator {
    final RestQueryParamsEditor editor;

    protected TypeColumnGenerator(RestQueryParamsEditor editor) {
        this.editor = editor;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        ComboBox comboBox = new ComboBox();
        comboBox.setWidth("100%");
        comboBox.addItems(editor.getSupportedTypes());
        comboBox.setPropertyDataSource(editor.table.getItem(itemId).getItemProperty(columnId));
        // Free text is accepted, so a type outside the suggestion list can be entered;
        // validateParams checks its form later.
        comboBox.setNewItemsAllowed(true);
        comboBox.setFilteringMode(FilteringMode.CONTAINS);
        comboBox.setImmediate(true);
        return comboBox;
    }
}
