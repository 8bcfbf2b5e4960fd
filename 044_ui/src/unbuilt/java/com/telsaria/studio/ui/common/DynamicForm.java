/*
 * Vaadin form that runs registered actions whenever a field's value changes. Actions are kept as
 * pairs of property id and action in insertion order, and one id can have several actions. Each
 * added field gets a listener that looks up its actions by id. initPropertiesActions fires every
 * action once against the current item. Replacing the item data source drops all actions, so they
 * have to be added after setItemDataSource.
 */
package com.telsaria.studio.ui.common;

import com.intellij.openapi.util.Pair;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.Layout;

import java.util.ArrayList;
import java.util.List;

public class DynamicForm extends Form {

    protected List<Pair<Object, PropertyAction>> orderedPropertyActions = new ArrayList<>();

    public DynamicForm() {
        super();
    }

    public DynamicForm(Layout formLayout, FormFieldFactory fieldFactory) {
        super(formLayout, fieldFactory);
    }

    @Override
    public void addField(Object propertyId, Field field) {
        super.addField(propertyId, field);
        // A field added twice gets two listeners, so its actions would fire twice per change.
        field.addValueChangeListener(new DynamicFormValueListener(this, propertyId));
    }

    final List<PropertyAction> getAllAction(Object propertyId) {
        List<PropertyAction> actions = new ArrayList<>();
        for (Pair<Object, PropertyAction> propertyAction : orderedPropertyActions) {
            // Ids are compared with equals, so the stored id must not be null; the result is a new
            // list, possibly empty.
            if (propertyAction.first.equals(propertyId)) {
                actions.add(propertyAction.second);
            }
        }
        return actions;
    }

    public void addAction(Object propertyId, PropertyAction action) {
        orderedPropertyActions.add(new Pair(propertyId, action));
    }

    public void removeAllActions() {
        orderedPropertyActions.clear();
    }

    public void initPropertiesActions() {
        for (Pair<Object, PropertyAction> propertyAction : orderedPropertyActions) {
            if (propertyAction.second != null) {
                // Null actions are skipped; this needs an item data source to be set first.
                propertyAction.second.fire(getItemDataSource().getItemProperty(propertyAction.first));
            }
        }
    }

    @Override
    public void setItemDataSource(Item newDataSource) {
        // Actions are cleared before the new item is bound, so any added earlier must be
        // registered again after this call.
        orderedPropertyActions.clear();
        super.setItemDataSource(newDataSource);
    }
}
