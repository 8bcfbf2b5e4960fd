/*
 * Refreshes the panel's bean-validation section when a watched property changes, once the panel
 * has finished initialising.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.intellij.ui.entity.attr.BeanValidationLayout;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

public class BeanValidationAction implements PropertyAction {
    private final AttributePropertiesPanel panel;

    public BeanValidationAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(String changedPropertyId) {
        final BeanValidationLayout beanValidationLayout = panel.getBeanValidationLayout();
        // If the panel is still initialising or has no validation layout, the change is ignored.
        if (panel.isInitCompleted() && beanValidationLayout != null)
            beanValidationLayout.refresh();
    }
}
