/*
 * Styles each attribute row of the editor's table: any "unmappedColumn" entry gives the error
 * style, a system attribute on a custom column of the working copy gives the warning style, and
 * anything else gets the default.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.db.ColumnRules;
import com.telsaria.studio.common.model.Attribute;
import com.vaadin.ui.Table;

class AttributeStyleGenerator implements Table.CellStyleGenerator {

    final TableMappingEditor editor;

    AttributeStyleGenerator(TableMappingEditor editor) {
        this.editor = editor;
    }

    @Override
    public String getStyle(Table table, Object o, Object o1) {
        final Attribute attr = (Attribute) o;
        if (attr.getAdditionalProperties().get("unmappedColumn") != null) {
            return "status-ERROR";
        }
        if (attr.isSystem() && ColumnRules.isCustomColumn(editor.editedEntity, attr)) {
            return "status-WARN";
        }
        return "status-DEBUG";
    }
}
