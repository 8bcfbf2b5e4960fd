/*
 * When the mapping type becomes EMBEDDED, sets the cardinality field to MANY_TO_ONE. The one
 * exception is a project that supports the extended model with ONE_TO_ONE already selected, which
 * keeps its value. Other mapping types leave cardinality untouched.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class MappingTypeUpdater implements PropertyListener {
    final AttributePropertiesPanel panel;

    MappingTypeUpdater(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void propertyChanged(Property property) {
        Object value = property.getValue();
        Field field = panel.attributeForm.getField("cardinality");
        // Without extended model support, an embedded mapping always gets MANY_TO_ONE. With it,
        // ONE_TO_ONE is kept and any other value is replaced with MANY_TO_ONE.
        if (value == MappingType.EMBEDDED &&
                (!ProjectGroups.isExtendedModelSupported(panel.project.getBaseProjectsGroup())
                        || field.getValue() != Cardinality.ONE_TO_ONE)) {
            FormHelper.setPropertyValue(field, Cardinality.MANY_TO_ONE);
        }
    }
}
