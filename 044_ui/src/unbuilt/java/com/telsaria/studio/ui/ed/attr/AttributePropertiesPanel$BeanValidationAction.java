package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;

class AttributePropertiesPanel$BeanValidationAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$BeanValidationAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    public void fire(Property property) {
        // Skips the refresh while the panel is still initialising or has no bean validation
        // layout.
        if (this.panel.initCompleted && this.panel.beanValidationLayout != null) {
            this.panel.beanValidationLayout.refresh();
        }

    }
}
