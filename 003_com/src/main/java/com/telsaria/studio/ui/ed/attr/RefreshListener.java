/*
 * Rebuilds the panel's transient form on every change of the property it is attached to, without
 * looking at the new value.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class RefreshListener implements PropertyChangeHandler {
    final AttributePropertiesPanel panel;

    RefreshListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        panel.initTransientForm();
    }
}
