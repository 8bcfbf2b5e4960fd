/*
 * Delegates to the panel's transient form setup on every change, ignoring the property name and
 * value.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

public class MappingTransientAction implements PropertyAction {
    private final AttributePropertiesPanel panel;

    public MappingTransientAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(String propertyName) {
        panel.initTransientForm();
    }
}
