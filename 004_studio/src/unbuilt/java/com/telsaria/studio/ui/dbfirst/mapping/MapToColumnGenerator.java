/*
 * Supplies the Map To cell text from localized messages. It checks for an unmapped column, then a
 * system attribute, then falls back to a business attribute, so an exclusion outranks the system
 * flag.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.Attribute;
import com.vaadin.ui.Table;

class MapToColumnGenerator extends AbstractEntityColumnGenerator {
    final TableMappingEditor editor;

    MapToColumnGenerator(TableMappingEditor editor) {
        super(editor);
        this.editor = editor;
    }

    @Override
    public Object generateValue(Table source, Attribute attribute) {
        String excluded = (String) attribute.getAdditionalProperties().get("unmappedColumn");
        if (excluded != null) {
            // The reason is appended on a new line: a user exclusion shows the doNotMap text, then
            // Excluded by user.
            return editor.messages.getMessage("TableMappingEditor.doNotMap") + "\n" + excluded;
        } else if (attribute.isSystem()) {
            return editor.messages.getMessage("TableMappingEditor.systemAttribute");
        } else {
            return editor.messages.getMessage("TableMappingEditor.businessAttr");
        }
    }
}
