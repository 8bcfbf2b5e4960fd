/*
 * Builds the editable name cell for each parameter row: a full-width text field bound to that
 * row's item property in the editor's table, so typing writes into the row's parameter bean.
 */
package com.telsaria.studio.ui.ed.restquery;

import com.vaadin.ui.Component;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

public class NameColumnGenerator implements Table.ColumnGenerator {
    final RestQueryParamsEditor editor;

    protected NameColumnGenerator(RestQueryParamsEditor editor) {
        this.editor = editor;
    }

    @Override
    public Component generateCell(Table source, Object itemId, Object columnId) {
        final TextField field = new TextField();
        field.setWidth("100%");
        field.setPropertyDataSource(editor.table.getItem(itemId).getItemProperty(columnId));
        field.focus();
        return field;
    }
}
