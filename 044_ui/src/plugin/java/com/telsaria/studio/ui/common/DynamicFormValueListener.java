/*
 * Value listener that DynamicForm attaches to each added field. On a change it fetches the actions
 * registered for that field's property id and fires each one, in registration order, with the
 * changed property.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.data.Property;

import java.util.Collection;

class DynamicFormValueListener implements Property.ValueChangeListener {

    final Object propertyId;
    final DynamicForm form;

    DynamicFormValueListener(DynamicForm form, Object propertyId) {
        this.form = form;
        this.propertyId = propertyId;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        Collection<PropertyAction> actions = form.getAllAction(propertyId);
        Property property = valueChangeEvent.getProperty();
        // Nothing fires when there is no action list or the event carries no property.
        if (actions == null || property == null) {
            return;
        }
        for (PropertyAction action : actions) {
            action.fire(property);
        }
    }
}
