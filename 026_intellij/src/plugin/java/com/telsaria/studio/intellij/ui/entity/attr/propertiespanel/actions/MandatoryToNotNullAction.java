/*
 * Rechecks the not-null annotation whenever its property changes, but skips the check until the
 * panel reports that initialization is complete.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

public class MandatoryToNotNullAction implements PropertyAction {
    private final AttributePropertiesPanel panel;

    public MandatoryToNotNullAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(String propertyName) {
        if (panel.isInitCompleted())
            panel.checkNotNullAnnotation();
    }
}
