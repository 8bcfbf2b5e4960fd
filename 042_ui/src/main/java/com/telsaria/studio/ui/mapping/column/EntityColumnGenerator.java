/*
 * Base for table column generators whose rows are attributes. It passes each row id that is an
 * Attribute to the subclass's createCell and skips every other row.
 */
package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.ui.dbfirst.mapping.TableMappingEditor;

import com.telsaria.studio.common.model.Attribute;
import com.vaadin.ui.Table;

abstract class EntityColumnGenerator implements Table.ColumnGenerator {
    final TableMappingEditor mappingEditor;

    EntityColumnGenerator(TableMappingEditor mappingEditor) {
        this.mappingEditor = mappingEditor;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        // Any other row id, including null (instanceof is false for null), gets an empty cell
        // instead of failing on the cast.
        if (!(itemId instanceof Attribute)) {
            return null;
        }
        Attribute attribute = (Attribute) itemId;
        return createCell(source, attribute);
    }

    public abstract Object createCell(Table source, Attribute attribute);
}
