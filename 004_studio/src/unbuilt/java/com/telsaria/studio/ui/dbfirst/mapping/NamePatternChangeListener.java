/*
 * Reacts to a change of the name pattern in the table mapping editor by reapplying the mapping to
 * the working entity, repopulating the namePattern combo and refreshing the attribute rows.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;

class NamePatternChangeListener implements Property.ValueChangeListener {
        final TableMappingEditor tableEditor;

        NamePatternChangeListener(TableMappingEditor tableMappingEditor) {
                this.tableEditor = tableMappingEditor;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // Applied first, so the combo and the rows are rebuilt only after the working entity
            // has changed.
            tableEditor.mappingService.applyMapping(tableEditor.workingEntity);

            Field namePatternField = tableEditor.attributeForm.getFieldGroup().getField("namePattern");
            // Skipped when the form has no namePattern field or that field is not a ComboBox.
            if (namePatternField instanceof ComboBox) {
                tableEditor.populateNameColumns(((ComboBox) namePatternField));
            }

            tableEditor.refreshAttributes();
        }
    }
