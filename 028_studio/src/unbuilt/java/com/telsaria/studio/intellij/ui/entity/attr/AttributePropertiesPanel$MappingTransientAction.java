/*
 * Rebuilds the transient-attribute form through the owning panel when the watched property fires,
 * whichever property it was.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

class AttributePropertiesPanel$MappingTransientAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$MappingTransientAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(String targetPropertyId) {
        panel.initTransientForm();
    }
}
