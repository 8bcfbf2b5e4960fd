/*
 * Shows the unique field for datatype, enum and association mappings, and for any other mapping
 * type, null included, sets it to false and hides it. Each change also asks the panel to update
 * the soft-delete fields for the new mapping type.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.ui.common.BindingForm;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

class UniqueListener implements PropertyChangeHandler {

    final AttributePropertiesPanel panel;
    private Form form;

    public UniqueListener(AttributePropertiesPanel panel, BindingForm form) {
        this.panel = panel;
        this.form = form;

    }

    @Override
    public void onValueChange(Property property) {
        MappingType mappingType = (MappingType) property.getValue();
        Field unique = form.getField("unique");

        if (MappingType.DATATYPE == mappingType || MappingType.ENUM == mappingType
                || MappingType.ASSOCIATION == mappingType) {
            panel.bindingForm.setFieldVisible(unique, true);
        } else {
            // The value is cleared before the field is hidden, so a hidden field never keeps
            // unique set.
            FormHelper.setPropertyValue(unique, false);
            panel.bindingForm.setFieldVisible(unique, false);
        }

        panel.updateSoftDeleteFields(panel.config.isSoftDeleteEx(), mappingType);
    }
}
