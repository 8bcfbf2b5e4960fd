/*
 * Base for the attribute table's generated columns: generateCell delegates to createCell only when
 * the row id is an Attribute and returns null for any other id. Subclasses reach the editor
 * through the shared field.
 */
package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.common.model.Attribute;
import com.vaadin.ui.Table;

abstract class ModelCellGenerator implements Table.ColumnGenerator {
    final TableMappingEditor editor;

    ModelCellGenerator(TableMappingEditor editor) {
        this.editor = editor;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        Object value = null;
        if (itemId instanceof Attribute) {
            Attribute attribute = (Attribute) itemId;
            value = createCell(source, attribute);
        }
        return value;
    }

    public abstract Object createCell(Table source, Attribute attribute);
}
