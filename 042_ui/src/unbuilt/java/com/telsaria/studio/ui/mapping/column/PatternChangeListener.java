package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.model.Attribute;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;

/**
 * Reruns the pattern setup for the current table on every value change. The selected attribute is
 * reapplied last, after refreshPattern.
 */
class PatternChangeListener implements Property.ValueChangeListener {
    final TableMappingEditor mappingEditor;

    PatternChangeListener(TableMappingEditor mappingEditor) {
        this.mappingEditor = mappingEditor;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        mappingEditor.patternEditor.setTable(mappingEditor.table);
        Field patternField = mappingEditor.patternForm.getFieldGroup().getField("namePattern");
        // The instanceof test also fails for a missing field, so then the pattern list is left as
        // is.
        if (patternField instanceof ComboBox) {
            mappingEditor.fillPatterns((ComboBox) patternField);
        }
        mappingEditor.refreshPattern();
        Attribute selectedAttribute = (Attribute) mappingEditor.attributeBox.getValue();
        // Null means no attribute is selected.
        if (selectedAttribute != null) {
            mappingEditor.applyAttribute(selectedAttribute);
        }
    }
}
