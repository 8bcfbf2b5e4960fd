/*
 * Fills a target property with a default only when the fired property equals a trigger value and
 * the target is still null. Objects.equals lets null itself serve as the trigger. A target holding
 * any non-null value is never overwritten. For example, with trigger true and default 255, firing
 * true fills an empty target and leaves a target of 100 unchanged.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;

import java.util.Objects;

public class SetValueIfNullAction implements PropertyAction {
    private final Object onValue;
    private final String targetPropertyId;
    private final Object targetNewValue;
    private final AttributeForm form;

    public SetValueIfNullAction(Object onValue, String targetPropertyId, Object targetNewValue, AttributeForm form) {
        this.onValue = onValue;
        this.targetPropertyId = targetPropertyId;
        this.targetNewValue = targetNewValue;
        this.form = form;
    }

    @Override
    public void fire(String propertyId) {
        if (Objects.equals(form.getPropertyValue(propertyId), onValue)) {
            if (form.getPropertyValue(targetPropertyId) == null) {
                form.setPropertyValue(targetPropertyId, targetNewValue);
            }
        }
    }
}
