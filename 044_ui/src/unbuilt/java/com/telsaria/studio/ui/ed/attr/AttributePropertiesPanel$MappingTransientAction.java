package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;

class AttributePropertiesPanel$MappingTransientAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$MappingTransientAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(Property ds) {
        // Rebuilds the transient form on every mapping change, whatever the new value.
        panel.initTransientForm();
    }
}
