/*
 * Swaps the attribute input of the column mapping editor whenever the mapping type changes: the
 * system caption selects the combo of existing system attributes, and any other value selects the
 * validated name field. The chosen field is made required, captioned, sized, preset to the edited
 * attribute and appended to the attribute layout.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;

class MappingTypeChangeListener implements Property.ValueChangeListener {
        final ColumnMappingEditor columnMappingEditor;

        MappingTypeChangeListener(ColumnMappingEditor columnMappingEditor) {
            this.columnMappingEditor = columnMappingEditor;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
            String mappingType = (String) valueChangeEvent.getProperty().getValue();

            // The previous field is removed first so that only one attribute input is shown; it is
            // null on the first call, which comes from the editor's initial setValue.
            if (columnMappingEditor.attrField != null) {
                columnMappingEditor.attributeLayout.removeComponent(columnMappingEditor.attrField);
            }
            // system attribute: pick an existing one, otherwise enter a new attribute name
            if (columnMappingEditor.systemAttrCaption.equals(mappingType)) {
                columnMappingEditor.attrField = columnMappingEditor.existingAttrField;
            } else {
                columnMappingEditor.attrField = columnMappingEditor.newAttrField;
            }
            columnMappingEditor.attrField.setRequired(true);
            columnMappingEditor.attrField.setRequiredError("Field attribute is required");
            columnMappingEditor.attrField.setCaption(columnMappingEditor.messages
                    .getMessage("ColumnMappingEditor.attr"));
            columnMappingEditor.attrField.setWidth(100f, Sizeable.Unit.PERCENTAGE);
            // The combo's items are Attribute objects while the text field holds a String, so each
            // gets the matching value; switching type therefore replaces anything typed before
            // with the attribute's name.
            if (columnMappingEditor.attrField instanceof ComboBox) {
                columnMappingEditor.attrField
                        .setValue(columnMappingEditor.attribute);
            } else {
                columnMappingEditor.attrField
                        .setValue(columnMappingEditor.attribute.getName());
            }
            columnMappingEditor.attributeLayout.addComponent(columnMappingEditor.attrField);
        }
    }
