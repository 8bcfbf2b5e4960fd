/*
 * Picks one CSS style per row of the mapping table; propertyId is ignored, so every cell in a row
 * matches. An unmapped column gets status-ERROR, and a system attribute whose column is new in the
 * working copy gets status-WARN. Everything else gets status-DEBUG.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.mapping.ColumnMappingUtils;
import com.telsaria.studio.common.model.Attribute;
import com.vaadin.ui.Table;

class MappingCellStyleGenerator implements Table.CellStyleGenerator {
    final TableMappingEditor editor;

    MappingCellStyleGenerator(TableMappingEditor editor) {
        this.editor = editor;
    }

    @Override
    public String getStyle(Table table, Object itemId, Object propertyId) {

        Attribute attribute = (Attribute) itemId;
        if (attribute.getAdditionalProperties().get("unmappedColumn") != null) {
            return "status-ERROR";
        }
        if (attribute.isSystem() && ColumnMappingUtils.isNewColumn(editor.workingEntity, attribute)) {
            return "status-WARN";
        }
        return "status-DEBUG";
    }
}
