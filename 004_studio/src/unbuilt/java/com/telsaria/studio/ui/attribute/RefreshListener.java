/*
 * Passes every property change to the panel's updateRequiredFields, ignoring the changed property
 * itself.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;

class RefreshListener implements PropertyListener {

    final AttributePropertiesPanel $host;

    RefreshListener(AttributePropertiesPanel panel) {
        $host = panel;
    }

    @Override
    public void propertyChanged(Property property) {
        $host.updateRequiredFields();
    }
}
