package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyAction;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

import java.util.Objects;

/**
 * Sets a field with {@code targetPropertyId} enabled when this field is changed to {@code onValue},
 * and another chosen field is changed to {@code conditionValue}.
 */
class AttributePropertiesPanel$ConditionalEnableAction implements PropertyAction {

        private Object onValue;
        private Object targetPropertyId;
        private Object conditionValue;
        private Object conditionProperty;
        private Boolean required;
        final AttributePropertiesPanel panel;

        AttributePropertiesPanel$ConditionalEnableAction(AttributePropertiesPanel panel, Object onValue, Object conditionProperty, Object conditionValue, Object targetPropertyId, Boolean required) {
            this.panel = panel;
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.conditionProperty = conditionProperty;
            this.conditionValue = conditionValue;
            this.required = required;
        }

        @Override
        public void fire(Property property) {
            // Both conditions must hold. onValue is compared null-tolerantly, but conditionValue
            // is the receiver of equals, so it must be non-null.
            if (Objects.equals(property.getValue(), onValue) && conditionValue.equals(panel.attributeItem.getItemProperty(conditionProperty).getValue())) {
                Field field = panel.props.getField(targetPropertyId);
                field.setEnabled(true);
                panel.props.setVisibleField(field, true);
                // A null required leaves the field's required flag as it was. This action only
                // enables and shows the target field; it never disables or hides it.
                if (required != null)
                    field.setRequired(required);
            }
        }
    }
