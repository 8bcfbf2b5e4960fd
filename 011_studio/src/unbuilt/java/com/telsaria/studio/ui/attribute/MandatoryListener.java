/*
 * Copies the bean's mandatory flag onto the related-id panel. This happens only once the panel is
 * initialized and a related-id panel exists.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;

class MandatoryListener implements PropertyListener {

    final AttributePropertiesPanel panel;

    MandatoryListener(AttributePropertiesPanel attributePropertiesPanel) {
        panel = attributePropertiesPanel;
    }

    @Override
    public void propertyChanged(Property property) {
        if (panel.initialized && panel.relatedIdPanel != null) {
            Attribute attribute = (Attribute) panel.attributeItem.getBean();
            panel.relatedIdPanel.setMandatory(attribute.isMandatory());
        }
    }
}
