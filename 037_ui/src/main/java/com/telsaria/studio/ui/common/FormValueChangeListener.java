/*
 * Links one form field to its BindingForm: on each value change it fetches the handlers bound to
 * its property id and passes each the changed property, in registration order. A null property
 * stops the call.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.data.Property;

import java.util.Collection;

class FormValueChangeListener implements Property.ValueChangeListener {
    final Object propertyId;
    final BindingForm form;

    FormValueChangeListener(BindingForm form, Object propertyId) {
        this.form = form;
        this.propertyId = propertyId;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Collection<PropertyChangeHandler> bindings = form.findBindings(propertyId);
        Property property = event.getProperty();
        if (bindings == null || property == null) {
            return;
        }
        for (PropertyChangeHandler binding : bindings) {
            binding.onValueChange(property);
        }
    }
}
