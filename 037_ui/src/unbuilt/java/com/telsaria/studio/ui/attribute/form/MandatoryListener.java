/*
 * Forwards the bound attribute's mandatory flag to the panel's mandatory listener on each change
 * of the watched property, but only for a new attribute and only when such a listener is set.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class MandatoryListener implements PropertyChangeHandler {

    final AttributePropertiesPanel panel;

    MandatoryListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        if (panel.newAttribute && panel.mandatoryListener != null) {
            Attribute attribute = (Attribute) panel.beanItem.getBean();
            // The flag is read from the bean rather than from the event's property, so the bean
            // must already hold the new value.
            panel.mandatoryListener.mandatoryChanged(attribute.isMandatory());
        }
    }
}
