/*
 * A reusable rule: when the source property equals onValue, the target property gets
 * targetNewValue, but only while the target is still null. A value already in the target is never
 * overwritten.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import java.util.Objects;

class AttributePropertiesPanel$SetValueIfNullAction implements PropertyAction {
    Object onValue;
    String targetPropertyId;
    Object targetNewValue;
    AttributeForm form;
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$SetValueIfNullAction(AttributePropertiesPanel panel, Object onValue,
            String targetPropertyId, Object targetNewValue, AttributeForm form) {
        this.panel = panel;
        this.onValue = onValue;
        this.targetPropertyId = targetPropertyId;
        this.targetNewValue = targetNewValue;
        this.form = form;
    }

    @Override
    public void fire(String srcPropertyId) {
        // Objects.equals lets onValue be null, which then matches a cleared source property.
        if (Objects.equals(form.getPropertyValue(srcPropertyId), onValue) &&
                form.getPropertyValue(targetPropertyId) == null) {
            form.setPropertyValue(targetPropertyId, targetNewValue);
        }
    }
}
