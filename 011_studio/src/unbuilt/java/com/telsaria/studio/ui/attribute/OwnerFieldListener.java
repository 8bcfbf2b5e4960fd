/*
 * Once the panel is initialized, this forces the owner flag to true for MANY_TO_MANY and
 * MANY_TO_ONE attributes.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.embedded.EmbeddedType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

class OwnerFieldListener implements PropertyListener {
    final AttributePropertiesPanel panel;

    OwnerFieldListener(AttributePropertiesPanel attributePropertiesPanel) {
        panel = attributePropertiesPanel;
    }

    @Override
    public void propertyChanged(Property property) {
        if (!panel.initialized)
            return;
        Attribute attribute = (Attribute) panel.attributeItem.getBean();
        // Other cardinalities leave the owner field's value and read-only state untouched.
        if (attribute.getCardinality() == Cardinality.MANY_TO_MANY ||
                attribute.getCardinality() == Cardinality.MANY_TO_ONE) {
            FormHelper.setPropertyValue(panel.attributeForm.getField("owner"), true);
            // An embedded type locks the owner field, so it stays true. Any other type, null
            // included, leaves it editable.
            if (attribute.getType() != null && attribute.getType() instanceof EmbeddedType) {
                panel.attributeForm.getField("owner").setReadOnly(true);
            } else {
                panel.attributeForm.getField("owner").setReadOnly(false);
            }
        }
    }
}
