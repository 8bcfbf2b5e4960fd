/*
 * Keeps the "column" field of an attribute form in step with the other fields. On each property
 * change it rebuilds the column name from the name, mapping type, cardinality, type and owner
 * fields via DbMetadataService.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.backend.entity.DbMetadataService;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

class ColumnValueUpdater implements PropertyListener {
    final AttributePropertiesPanel panel;

    ColumnValueUpdater(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void propertyChanged(Property property) {
        // Transient attributes have no column, and imported entities keep their existing column
        // names, so neither is regenerated.
        if (panel.isTransientField() || panel.entity.isImported()) {
            return;
        }

        String name = (String) panel.attributeForm.getField("name").getValue();
        MappingType mappingType = (MappingType) panel.attributeForm.getField("mappingType").getValue();
        Cardinality cardinality = (Cardinality) panel.attributeForm.getField("cardinality").getValue();
        AttributeType type = (AttributeType) panel.attributeForm.getField("type").getValue();
        // A null owner value counts as not owning.
        boolean owner = Boolean.TRUE.equals(panel.attributeForm.getField("owner").getValue());

        // The computed name overwrites any column name typed by hand each time a watched property
        // changes.
        FormHelper.setPropertyValue(panel.attributeForm.getField("column"),
                DbMetadataService.createColumnName(name, mappingType, cardinality, type, owner, panel.project));
    }
}
