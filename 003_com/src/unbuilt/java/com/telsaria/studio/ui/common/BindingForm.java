/*
 * Vaadin Form that lets callers attach PropertyHandlers to property ids, so each handler is told
 * when the matching field changes. addField hooks a FormValueListener onto each field, and that
 * listener gets its handlers from findAttachedHandlers. refreshBindings pushes the current item's
 * property values to all bound handlers. setItemDataSource drops every binding before switching
 * items, so bindings must be added again after each new data source.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.Pair;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.Layout;

import java.util.ArrayList;
import java.util.List;

public class BindingForm extends Form {

    /**
     * Several handlers may share one property id, and a pair added twice is called twice.
     */
    protected List<Pair<Object, PropertyHandler>> bindings = new ArrayList<>();

    public BindingForm() {
    }

    public BindingForm(Layout layout, FormFieldFactory fieldFactory) {
        super(layout, fieldFactory);
    }

    @Override
    public void addField(Object propertyId, Field field) {
        super.addField(propertyId, field);
        field.addValueChangeListener(new FormValueListener(this, propertyId));
    }

    List<PropertyHandler> findAttachedHandlers(Object propertyId) {
        List l = new ArrayList<>();
        for (Pair<Object, PropertyHandler> pair : bindings) {
            if (pair.first.equals(propertyId)) {
                l.add(pair.second);
            }
        }
        return l;
    }

    public void addBinding(Object propertyId, PropertyHandler propertyHandler) {
        bindings.add(new Pair<>(propertyId, propertyHandler));
    }

    public void clearBindings() {
        bindings.clear();
    }

    public void refreshBindings() {
        for (Pair<Object, PropertyHandler> binding : bindings) {
            if (binding.second != null) {
                binding.second.update(getItemDataSource().getItemProperty(binding.first));
            }
        }
    }

    @Override
    public void setItemDataSource(Item newDataSource) {
        // Cleared before the parent call, so handlers bound for the old item are not called for
        // the new one.
        bindings.clear();
        super.setItemDataSource(newDataSource);
    }
}
