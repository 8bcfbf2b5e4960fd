package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyHandler;
import com.vaadin.data.Property;

class AttributeRefresher implements PropertyHandler {
    final AttributePropertiesPanel panel;

    AttributeRefresher(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        // Skipped until the panel is initialized, so changes made during setup do not refresh
        // mandatory flags.
        if (panel.initialized) {
            panel.refreshMandatory();
        }
    }
}
