package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;

class AttributePropertiesPanel$MandatoryToNotNullAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$MandatoryToNotNullAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(Property ds) {
        // Skipped until the panel has finished initializing, so loading the form does not trigger
        // the not-null check.
        if (panel.initCompleted)
            panel.checkNotNullAnnotation();
    }
}
