/*
 * Enables and shows a target field, and sets whether it is required, when the changed property
 * equals onValue and a second property equals conditionValue. When the condition does not hold,
 * the target is left as it is.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;

import java.util.Objects;

public class ConditionalEnableAction implements PropertyAction {
    private final AttributeForm props;
    private Object onValue;
    private String targetPropertyId;
    private Object conditionValue;
    private String conditionProperty;
    private boolean required;

    public ConditionalEnableAction(AttributeForm props, Object onValue, String conditionProperty, Object conditionValue,
                                   String targetPropertyId, boolean required) {
        this.props = props;
        this.onValue = onValue;
        this.targetPropertyId = targetPropertyId;
        this.conditionProperty = conditionProperty;
        this.conditionValue = conditionValue;
        this.required = required;
    }

    @Override
    public void fire(String changedPropertyId) {
        // The onValue comparison is null-safe. The conditionValue comparison calls equals on
        // conditionValue, so conditionValue must not be null.
        if (Objects.equals(props.getPropertyValue(changedPropertyId), onValue)
                && conditionValue.equals(props.getPropertyValue(conditionProperty))) {
            props.setEnabledField(targetPropertyId, true);
            props.setVisibleField(targetPropertyId, true);
            // The required flag is fixed at construction, so one instance always applies the same
            // flag.
            props.setRequiredField(targetPropertyId, required);
        }
    }

}
