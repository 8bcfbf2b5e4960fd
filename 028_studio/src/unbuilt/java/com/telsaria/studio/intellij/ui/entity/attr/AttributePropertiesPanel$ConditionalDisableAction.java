/*
 * Hides a target property field and clears its required flag when the fired property holds onValue
 * and a second property holds conditionValue; when setNull is true it also empties the target's
 * value.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import java.util.Objects;

class AttributePropertiesPanel$ConditionalDisableAction implements PropertyAction {
    private Object onValue;
    private String targetPropertyId;
    private Object conditionValue;
    private String conditionProperty;
    private Boolean setNull;
    final AttributePropertiesPanel panel;

    /**
     * Mind the argument order: property names the condition property, and targetProperty, the
     * field to hide, comes fifth.
     */
    AttributePropertiesPanel$ConditionalDisableAction(AttributePropertiesPanel attributePropertiesPanel,
                                                       Object onValue,
                                                       String property,
                                                       Object conditionValue,
                                                       String targetProperty,
                                                       Boolean setNull) {
        this.panel = attributePropertiesPanel;
        this.onValue = onValue;
        this.targetPropertyId = targetProperty;
        this.conditionProperty = property;
        this.conditionValue = conditionValue;
        this.setNull = setNull;
    }

    @Override
    public void fire(String propertyId) {
        Object value = panel.props.getPropertyValue(propertyId);
        // Objects.equals lets onValue be null to match an empty fired property, but the condition
        // side calls equals on conditionValue, so that value must be non-null.
        if (Objects.equals(value, onValue)
                && conditionValue.equals(panel.props.getPropertyValue(conditionProperty))) {
            // A failed match changes nothing, so a field hidden here stays hidden until some other
            // action shows it again.
            panel.props.setVisibleField(targetPropertyId, false);
            panel.props.setRequiredField(targetPropertyId, false);
            // setNull is unboxed here, so it needs a value whenever the condition matches.
            if (setNull) {
                panel.props.setPropertyValue(targetPropertyId, null);
            }
        }
    }
}
