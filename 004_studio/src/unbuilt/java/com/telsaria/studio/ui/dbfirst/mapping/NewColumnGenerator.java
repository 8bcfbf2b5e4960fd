/*
 * Fills the New column of the mapping table with yes or no, depending on whether
 * ColumnMappingUtils treats the attribute's column as new for the working copy.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.mapping.ColumnMappingUtils;
import com.telsaria.studio.common.model.Attribute;
import com.vaadin.ui.Table;

class NewColumnGenerator extends AbstractEntityColumnGenerator {
    final TableMappingEditor editor;

    NewColumnGenerator(TableMappingEditor editor) {
        super(editor);
        this.editor = editor;
    }

    @Override
    public Object generateValue(Table source, Attribute attribute) {
        return ColumnMappingUtils.isNewColumn(editor.workingEntity, attribute) ? "yes" : "no";
    }
}
