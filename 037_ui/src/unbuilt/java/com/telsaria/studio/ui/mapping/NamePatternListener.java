package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.common.model.Attribute;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;

/**
 * Refreshes the table editor after a name pattern change: selector first, then pattern choices,
 * then field state, then values from the chosen attribute.
 */
class NamePatternListener implements Property.ValueChangeListener {
    final TableMappingEditor editor;

    NamePatternListener(TableMappingEditor editor) {
        this.editor = editor;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {

        editor.attributeSelector.setEntity(editor.entity);
        final Field field = editor.form.getFieldGroup().getField("namePattern");
        if (field instanceof ComboBox) {
            editor.fillPatterns((ComboBox) field);
        }
        editor.updateFields();
        Attribute attribute = (Attribute) editor.attributeCombo.getValue();
        // With no attribute chosen, field values are left as they are.
        if (attribute != null) {
            editor.fillFields(attribute);
        }
    }
}
