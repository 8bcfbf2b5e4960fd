/*
 * Enables the "conversionType" field only when the attribute type is STRING and the project's base
 * group supports the extended model. In every other case it disables and clears the field.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class ConversionTypeUpdater implements PropertyListener {
    final AttributePropertiesPanel panel;

    ConversionTypeUpdater(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void propertyChanged(Property property) {
        Field field = panel.attributeForm.getField("conversionType");
        // Forms without a conversion type field are left alone.
        if (field == null) return;

        Field typeField = panel.attributeForm.getField("type");
        // The type is compared by identity with DataType.STRING, so any other type, or a missing
        // type field, disables conversion.
        boolean enabled = typeField != null && typeField.getValue() == DataType.STRING &&
                ProjectGroups.isExtendedModelSupported(panel.project.getBaseProjectsGroup());
        panel.attributeForm.setFieldEnabled(field, enabled);
        if (!enabled) {
            // Clearing the value on disable keeps a stale conversion from being kept for a
            // non-string type.
            FormHelper.setPropertyValue(field, null);
        }
    }
}
