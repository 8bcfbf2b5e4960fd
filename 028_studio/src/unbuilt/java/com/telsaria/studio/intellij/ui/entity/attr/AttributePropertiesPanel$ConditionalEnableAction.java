/*
 * Enables and shows a target property field and sets its required flag from the given Boolean, but
 * only when the fired property holds onValue and a second property holds conditionValue.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import java.util.Objects;

class AttributePropertiesPanel$ConditionalEnableAction implements PropertyAction {
    private Object onValue;
    private String targetPropertyId;
    private Object conditionValue;
    private String conditionProperty;
    private Boolean required;
    final AttributePropertiesPanel panel;

    /**
     * The third argument names the condition property and the fifth names the target field.
     */
    AttributePropertiesPanel$ConditionalEnableAction(AttributePropertiesPanel attributePropertiesPanel,
                                                     Object onValue,
                                                     String property,
                                                     Object conditionValue,
                                                     String targetProperty,
                                                     Boolean required) {
        this.panel = attributePropertiesPanel;
        this.onValue = onValue;
        this.targetPropertyId = targetProperty;
        this.conditionProperty = property;
        this.conditionValue = conditionValue;
        this.required = required;
    }

    @Override
    public void fire(String propertyId) {
        Object value = panel.props.getPropertyValue(propertyId);
        // onValue may be null because Objects.equals is used, while conditionValue must be
        // non-null because equals is called on it.
        if (Objects.equals(value, onValue)
                && conditionValue.equals(panel.props.getPropertyValue(conditionProperty))) {
            // Enabling, showing and setting the required flag happen only on a match; a failed
            // match leaves the target field as it is rather than hiding it.
            panel.props.setEnabledField(targetPropertyId, true);
            panel.props.setVisibleField(targetPropertyId, true);
            panel.props.setRequiredField(targetPropertyId, required);
        }
    }
}
