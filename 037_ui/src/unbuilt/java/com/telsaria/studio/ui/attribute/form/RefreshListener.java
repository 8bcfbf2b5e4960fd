/*
 * Reruns the panel's field refresh on every change of the watched property and ignores the new
 * value.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class RefreshListener implements PropertyChangeHandler {

    final AttributePropertiesPanel panel;

    RefreshListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        panel.refreshFields();
    }
}
