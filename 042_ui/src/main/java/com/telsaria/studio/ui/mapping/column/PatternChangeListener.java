/*
 * Reacts to a change of the name pattern. It renormalizes the editable entity through the mapping
 * manager, rebuilds the instance-name combo box, refreshes the attribute table and updates the
 * buttons for any still-selected attribute. Normalization runs first, so each later step reads the
 * updated entity.
 */
package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.dbfirst.mapping.TableMappingEditor;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;

class PatternChangeListener implements Property.ValueChangeListener {
    final TableMappingEditor mappingEditor;

    PatternChangeListener(TableMappingEditor mappingEditor) {
        this.mappingEditor = mappingEditor;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        mappingEditor.dbMappingManager.normalizationEntity(mappingEditor.editableEntity);
        Field patternField = mappingEditor.rightForm.getFieldGroup().getField("namePattern");
        // The instance-name field is rebuilt only when the field group bound namePattern as a
        // ComboBox; otherwise that step is skipped.
        if (patternField instanceof ComboBox) {
            mappingEditor.initInstanceNameField((ComboBox) patternField);
        }
        mappingEditor.refreshTable();
        EntityAttribute selectedAttribute = (EntityAttribute) mappingEditor.table.getValue();
        // If no attribute is selected after the refresh, the buttons panel is left unchanged.
        if (selectedAttribute != null) {
            mappingEditor.updateButtonsPanel(selectedAttribute);
        }
    }
}
