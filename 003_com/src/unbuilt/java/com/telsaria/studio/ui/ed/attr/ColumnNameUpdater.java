/*
 * Regenerates the attribute's column name whenever a watched property changes. It builds the name
 * from the attribute's name, mapping type, cardinality, type and owner flag together with the
 * project, and writes it into the "column" field. Transient attributes and imported entities keep
 * their column untouched.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.EntityAttribute.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

class ColumnNameUpdater implements PropertyChangeHandler {

    final AttributePropertiesPanel editor;

    ColumnNameUpdater(AttributePropertiesPanel editor) {
        this.editor = editor;
    }

    @Override
    public void onValueChange(Property property) {
        if (!editor.isTransient() && !editor.entity.isImported()) {
            // All inputs are read from the form's current field values rather than from the
            // changed property, so any of them can trigger the update.
            String name = (String) editor.form.getField("name").getValue();
            MappingType mappingType = (MappingType) editor.form.getField("mappingType").getValue();
            Cardinality cardinality = (Cardinality) editor.form.getField("cardinality").getValue();
            DataType type = (DataType) editor.form.getField("type").getValue();
            // A null owner value counts as false.
            boolean owner = Boolean.TRUE.equals(editor.form.getField("owner").getValue());

            FormHelper.setPropertyValue(editor.form.getField("column"),
                    EntityDesignHelper.buildColumnName(name,
                            mappingType,
                            cardinality,
                            type,
                            owner,
                            editor.project)
            );
        }
    }
}
