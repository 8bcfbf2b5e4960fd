/*
 * Hides a target field, and clears its required flag, when the changed property equals onValue and
 * a second property equals conditionValue. With setNull it also clears the target's value. When
 * the condition does not hold, nothing is restored; making the field visible again is left to
 * other actions.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;

import java.util.Objects;

public class ConditionalDisableAction implements PropertyAction {
    private final AttributeForm props;
    private final Object onValue;
    private final String targetPropertyId;
    private final Object conditionValue;
    private final String conditionProperty;
    private final boolean setNull;

    public ConditionalDisableAction(AttributeForm props, Object onValue, String conditionProperty, Object conditionValue,
                                    String targetPropertyId, boolean setNull) {
        this.props = props;
        this.onValue = onValue;
        this.targetPropertyId = targetPropertyId;
        this.conditionProperty = conditionProperty;
        this.conditionValue = conditionValue;
        this.setNull = setNull;
    }

    @Override
    public void fire(String changedPropertyId) {
        // The onValue comparison is null-safe. The conditionValue comparison calls equals on
        // conditionValue, so conditionValue must not be null.
        if (Objects.equals(props.getPropertyValue(changedPropertyId), onValue)
                && conditionValue.equals(props.getPropertyValue(conditionProperty))) {
            props.setVisibleField(targetPropertyId, false);
            props.setRequiredField(targetPropertyId, false);
            // Without setNull, the hidden field keeps its old value.
            if (setNull) {
                props.setPropertyValue(targetPropertyId, null);
            }
        }
    }
}
