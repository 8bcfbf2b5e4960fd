package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Field;

import java.util.Objects;

/**
 * Hides and relaxes a target field when the trigger property takes onValue and another attribute
 * property equals conditionValue.
 */
class AttributePropertiesPanel$ConditionalDisableAction implements PropertyAction {
    private Object onValue;
    private Object targetPropertyId;
    private Object conditionValue;
    private Object conditionProperty;
    private Boolean setNull;
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$ConditionalDisableAction(AttributePropertiesPanel panel, Object onValue, Object conditionProperty, Object conditionValue, Object targetPropertyId, Boolean setNull) {
        this.panel = panel;
        this.onValue = onValue;
        this.targetPropertyId = targetPropertyId;
        this.conditionProperty = conditionProperty;
        this.conditionValue = conditionValue;
        this.setNull = setNull;
    }

    public void fire(Property property) {
        // conditionValue is the receiver of equals, so it must be non-null; onValue may be null.
        if (Objects.equals(property.getValue(), this.onValue) && this.conditionValue.equals(((BeanItem) this.panel.attributeItem).getItemProperty(this.conditionProperty).getValue())) {
            Field field = this.panel.props.getField(this.targetPropertyId);
            this.panel.props.setVisibleField(field, false);
            // A hidden field is made optional and writable, so it cannot fail validation and can
            // still be cleared.
            field.setRequired(false);
            field.setReadOnly(false);
            // setNull must not be null, since it is unboxed here.
            if (this.setNull) {
                FormHelper.setPropertyValue(field, (Object) null);
            }
        }

    }
}
