/*
 * A form that, besides normal field binding, keeps property-id/handler pairs and calls the
 * handlers whenever the matching field changes. addField hooks each field to a
 * FormValueChangeListener, which looks up handlers through findBindings, and updateBindings
 * replays every handler against the current item's properties. Setting a new item data source
 * drops all bindings, so bindings must be added after the data source is set.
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

    protected List<Pair<Object, PropertyChangeHandler>> bindings = new ArrayList<>();

    public BindingForm() {
    }

    public BindingForm(final Layout formLayout,
                       final FormFieldFactory fieldFactory) {
        super(formLayout, fieldFactory);
    }

    @Override
    public void addField(Object propertyId, Field field) {
        super.addField(propertyId, field);
        // Without this listener, handlers added through addBinding would never run on user edits.
        field.addValueChangeListener(new FormValueChangeListener(this, propertyId));
    }

    /**
     * Several handlers may share one property id and are returned in registration order; an id
     * with none gives an empty list.
     */
    final List<PropertyChangeHandler> findBindings(Object propertyId) {
        List<PropertyChangeHandler> result = new ArrayList<>();
        for (Pair<Object, PropertyChangeHandler> pair : bindings) {
            if (pair.first.equals(propertyId)) {
                result.add(pair.second);
            }

        }
        return result;
    }

    public void addBinding(Object propertyId, PropertyChangeHandler binding) {
        bindings.add(new Pair<>(propertyId, binding));
    }

    public void clearBindings() {
        bindings.clear();
    }

    public void updateBindings() {
        for (Pair<Object, PropertyChangeHandler> pair : bindings) {
            if (pair.second != null) {
                pair.second.onValueChange(
                        getItemDataSource().getItemProperty(pair.first)
                );
            }
        }
    }

    @Override
    public void setItemDataSource(Item newDataSource) {
        bindings.clear();
        super.setItemDataSource(newDataSource);
    }
}
