/*
 * Shows the unique field only for DATATYPE, ENUM and ASSOCIATION mapping types. For any other
 * type, null included, it sets the field to false and hides it. Each change also passes the
 * entity's soft-delete state and the new mapping type to the panel's updateOnDelete.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

class UniqueFieldListener implements PropertyListener {

    private Form form;

    final AttributePropertiesPanel $host;

    public UniqueFieldListener(AttributePropertiesPanel panel, com.telsaria.studio.ui.common.ExtendedForm form) {
        $host = panel;
        this.form = form;
    }

    @Override
    public void propertyChanged(Property property) {
        MappingType mappingType = (MappingType) property.getValue();
        Field uniqueField = form.getField("unique");
        if (MappingType.DATATYPE == mappingType || MappingType.ENUM == mappingType ||
                MappingType.ASSOCIATION == mappingType) {
            $host.attributeForm.setFieldVisible(uniqueField, true);
        } else {
            // The value is reset before hiding so that a hidden field does not keep unique set to
            // true.
            FormHelper.setPropertyValue(uniqueField, false);
            $host.attributeForm.setFieldVisible(uniqueField, false);
        }
        $host.updateOnDelete($host.entity.isSoftDeleteEx(), mappingType);
    }
}
