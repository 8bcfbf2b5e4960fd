/*
 * Reacts to a change of the name pattern by normalizing the editor's entity, rebuilding the
 * instance-name combo box, refreshing the attribute table and, if an attribute is then selected,
 * updating the editor's buttons for it.
 */
package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.dbfirst.mapping.TableMappingEditor;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;

class NamePatternListener implements Property.ValueChangeListener {
    final TableMappingEditor editor;

    NamePatternListener(TableMappingEditor editor) {
        this.editor = editor;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {

        editor.dbMappingManager.normalizationEntity(editor.editableEntity);
        final Field field = editor.rightForm.getFieldGroup().getField("namePattern");
        // instanceof is false for null, so a form without a namePattern field is skipped as well.
        if (field instanceof ComboBox) {
            editor.initInstanceNameField((ComboBox) field);
        }
        editor.refreshTable();
        EntityAttribute attribute = (EntityAttribute) editor.table.getValue();
        if (attribute != null) {
            editor.updateButtonsPanel(attribute);
        }
    }
}
