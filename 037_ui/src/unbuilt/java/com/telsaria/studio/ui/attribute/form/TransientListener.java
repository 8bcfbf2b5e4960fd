/*
 * Applies a change of the transient flag to the panel and its attribute. Turning it on refreshes
 * fields, blanks the column and updates visibility. Turning it off acts only if the attribute was
 * transient, restoring its column and clearing the meta-property flag.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

class TransientListener implements PropertyChangeHandler {

    final AttributePropertiesPanel panel;

    TransientListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        Boolean newValue = (Boolean) property.getValue();
        Attribute attribute = (Attribute) panel.beanItem.getBean();
        if (newValue) {
            panel.refreshFields();
            FormHelper.setPropertyValue(panel.bindingForm.getField("column"), "");
            panel.updateFieldsVisibility();

        } else {
            if (panel.attribute.isTransient()) {
                panel.updateFieldsVisibility();
                panel.restoreColumn();
                attribute.setMetaProperty(false);
            }
        }
        // The flag is stored last so that the off branch above still sees the old value.
        panel.attribute.setTransient(newValue);
    }
}
