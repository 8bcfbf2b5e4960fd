/*
 * Per-field listener that BindingForm adds in addField. On each value change it passes the changed
 * property to every handler bound to this field's property id, in the order the bindings were
 * added.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.data.Property;

import java.util.List;

class FormValueListener implements Property.ValueChangeListener {
    final Object propertyId;
    final BindingForm form;

    FormValueListener(BindingForm form, Object propertyId) {
        this.form = form;
        this.propertyId = propertyId;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        List<PropertyHandler> handlers = form.findAttachedHandlers(propertyId);
        Property property = event.getProperty();
        if ((handlers == null) || (property == null)) {
            return;
        }
        for (PropertyHandler handler : handlers) {
            handler.update(property);
        }
    }
}
