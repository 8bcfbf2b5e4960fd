/*
 * Supplies the Column cell of the mapping table, trying three cases in order. An id attribute of
 * an ENTITY-kind table shows its caption, and a composite-key attribute with join columns shows
 * them joined. Any other attribute shows the override stored under its name in the working copy,
 * or else its own column.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.entity.EntityKind;
import com.telsaria.studio.backend.entity.EntityKinds;
import com.telsaria.studio.common.model.Attribute;
import com.vaadin.ui.Table;

class ColumnNameGenerator extends AbstractEntityColumnGenerator {
    final TableMappingEditor editor;

    ColumnNameGenerator(TableMappingEditor editor) {
        super(editor);
        this.editor = editor;
    }

    @Override
    public Object generateValue(Table source, Attribute attribute) {

        if (attribute.isId() && EntityKinds.kindOf(editor.entity) == EntityKind.ENTITY) {
            return editor.entity.getAttributeCaption(attribute);
        }
        if (attribute.isCompKeyType() && !attribute.getJoinColumns().isEmpty()) {
            return attribute.getConcatJoinColumns();
        }
        String attributeOverride = editor.workingEntity.getAllAttributeOverrides().get(attribute.getName());
        return attributeOverride != null ? attributeOverride : attribute.getColumn();
    }
}
