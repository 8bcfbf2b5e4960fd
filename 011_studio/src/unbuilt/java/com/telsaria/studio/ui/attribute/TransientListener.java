/*
 * Reacts to the transient flag. Turning it on refreshes the mapping fields and blanks column and
 * columnDefinition. Turning it off reapplies defaults and clears the meta-property flag, but only
 * if the attribute was transient before.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.common.PropertyChangeListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

class TransientListener implements PropertyChangeListener {

    final AttributePropertiesPanel panel;

    TransientListener(AttributePropertiesPanel attributePropertiesPanel) {
        panel = attributePropertiesPanel;
    }

    @Override
    public void propertyChange(Property property) {
        Boolean isTransient = (Boolean) property.getValue();
        Attribute attribute = (Attribute) panel.attributeItem.getBean();
        if (isTransient) {
            panel.updateMappingFields();
            FormHelper.setPropertyValue(panel.attributeForm.getField("column"), "");
            FormHelper.setPropertyValue(panel.attributeForm.getField("columnDefinition"), "");
            panel.refreshMappingOptions();
        } else if (panel.newAttribute.isTransient()) {
            panel.refreshMappingOptions();
            panel.applyDefaults();
            attribute.setMetaProperty(false);
        }
        // Stored last so that the check above still sees the previous transient state.
        panel.newAttribute.setTransient(isTransient);
    }
}
