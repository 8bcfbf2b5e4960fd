/*
 * Fills the Value column of the mapping table with whatever ColumnMappingUtils.getColumnValue
 * returns for the attribute in the working copy.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.mapping.ColumnMappingUtils;
import com.telsaria.studio.common.model.Attribute;
import com.vaadin.ui.Table;

class ValueColumnGenerator extends AbstractEntityColumnGenerator {
    final TableMappingEditor editor;

    ValueColumnGenerator(TableMappingEditor editor) {
        super(editor);
        this.editor = editor;
    }

    @Override
    public Object generateValue(Table source, Attribute attribute) {
        return ColumnMappingUtils.getColumnValue(editor.workingEntity, attribute);
    }
}
