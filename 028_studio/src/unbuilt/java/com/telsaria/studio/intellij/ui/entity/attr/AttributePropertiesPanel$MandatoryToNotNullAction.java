/*
 * Delegates to the panel's not-null annotation check, but only once the panel reports that its
 * initialization is complete.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

/**
 * Set not null annotation by mandatory checkbox.
 */
class AttributePropertiesPanel$MandatoryToNotNullAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$MandatoryToNotNullAction(AttributePropertiesPanel attributePropertiesPanel) {
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void fire(String propertyId) {
        // Events fired while the form is still being filled are ignored, so loading values does
        // not trigger the check.
        if (panel.initCompleted) {
            panel.checkNotNullAnnotation();
        }
    }
}
